/*
 * Holds the server's app-version answer: the inherited code and msg plus a data object with the
 * download URL, the lowest and newest version numbers, the newest version's name and a
 * description.
 */
package com.app.skindiary.net.response;

/**
 * Answer of GET /appversion/2: the latest and the minimum version and where to download it.
 */
public class VersionResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    /**
     * Has getters and no setters or constructor.
     */
    public static class DataBean {

        private String downloadUrl;
        private int minVersionNo;
        private int latestVersionNo;
        private String latestVersionName;
        private String describe;

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public int getMinVersionNo() {
            return minVersionNo;
        }

        public int getLatestVersionNo() {
            return latestVersionNo;
        }

        public String getLatestVersionName() {
            return latestVersionName;
        }

        public String getDescribe() {
            return describe;
        }
    }
}
