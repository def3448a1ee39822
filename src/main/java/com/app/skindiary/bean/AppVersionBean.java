package com.app.skindiary.bean;

import java.io.Serializable;

/**
 * Result of the update check, passed to UpdateDialogActivity as the Serializable extra "version".
 * It must stay Serializable only: Parcelable as well would make putExtra ambiguous.
 */
public class AppVersionBean implements Serializable {
    private String downloadUrl;
    private boolean forceUpdate;
    private boolean needUpdate;
    private String latestVersion;
    private String updateInfo;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(String updateInfo) {
        this.updateInfo = updateInfo;
    }
}
