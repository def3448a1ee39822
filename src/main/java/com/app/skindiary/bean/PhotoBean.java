/*
 * Describes one skin photo: its local thumbnail and full-size paths, remote URL, owning patient,
 * body part, comma-separated tags and statuses, timestamps and attached Record list. Most String
 * getters pass through checkNull so callers get "" instead of null. getThumbPathValid and
 * getFilePathValid fall back to photoUrl when the local file is missing. Instances travel as
 * Parcelables, with writeToParcel mirrored by the protected Parcel constructor through CREATOR.
 * equals matches photos by URL when both have one and by local file path otherwise.
 */
package com.app.skindiary.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PhotoBean implements Parcelable, Serializable {
    private int id;
    private String patientId;
    private String thumbPath;
    private String filePath;
    private String backupNote;
    private String sickPart;
    private String tag;
    private String photoMode;
    private String PhotoStatus;
    private String isBackUp;
    private String photoUrl;
    private String createTime;
    private String updateTime;
    private long time;
    private String fileName;
    private String patient;
    private List<Record> recordList;

    public String getPatient() {
        return checkNull(patient);
    }

    public void setPatient(String patient) {
        this.patient = patient;
    }

    public String getIsBackUp() {
        return checkNull(isBackUp);
    }

    public void setIsBackUp(String isBackUp) {
        this.isBackUp = isBackUp;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getBackupNote() {
        return checkNull(backupNote);
    }

    /**
     * Turns null into an empty string; the getters wrapped in it never return null.
     */
    public String checkNull(String s) {
        return s == null ? "" : s;
    }

    public void setBackupNote(String backupNote) {
        this.backupNote = backupNote;
    }

    public String getSickPart() {
        return checkNull(sickPart);
    }

    public void setSickPart(String sickPart) {
        this.sickPart = sickPart;
    }

    public String getPhotoUrl() {
        return checkNull(photoUrl);
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Trims the stored tag in place as a side effect, then splits on commas: " a,b " gives
     * ["a","b"], but "a, b" gives ["a"," b"] because inner spaces stay. A null tag yields a single
     * empty string rather than an empty array.
     */
    public String[] getTag() {
        String[] tags_ = new String[]{""};
        if (tag != null) {
            tag = tag.trim();//去除空格
            tags_ = tag.split(",");
        }
        return tags_;
    }

    /**
     * Returns the raw comma-joined tags, already trimmed if getTag has run before.
     */
    public String getTagString() {
        return tag == null ? "" : tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getPhotoMode() {
        return checkNull(photoMode);
    }

    /**
     * Unlike getPhotoMode, this can return null.
     */
    public String getPhotoModeString() {
        return photoMode;
    }

    public void setPhotoMode(String photoMode) {
        this.photoMode = photoMode;
    }

    public String getPhotoStatus() {
        return checkNull(PhotoStatus);
    }

    /**
     * Splits without trimming, so "x,y" gives ["x","y"]; null yields a one-element array holding
     * "".
     */
    public String[] getPhotoStatusStrings() {
        return PhotoStatus != null ? PhotoStatus.split(",") : new String[]{""};
    }

    public void setPhotoStatus(String photoStatu) {
        PhotoStatus = photoStatu;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * time holds seconds, so it is multiplied by 1000 for Date's milliseconds. The result is
     * formatted as year, month and day with the 年/月/日 separators, in the device's default time
     * zone. A new formatter is built on every call.
     */
    public String getDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
        return simpleDateFormat.format(new Date(time * 1000));
    }

    public String getCreateTime() {
        return checkNull(createTime);
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return checkNull(updateTime);
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    /**
     * Uses the local thumbnail only if the path is non-empty and the file exists on disk;
     * otherwise returns photoUrl as stored, which may be null.
     */
    public String getThumbPathValid() {
        if (TextUtils.isEmpty(thumbPath) || !new File(thumbPath).exists()) {
            return photoUrl;
        } else {
            return thumbPath;
        }
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Same rule as getThumbPathValid, applied to the full-size file path.
     */
    public String getFilePathValid() {
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            return photoUrl;
        } else {
            return filePath;
        }
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public List<Record> getRecordList() {
        return recordList;
    }

    public void setRecordList(List<Record> recordList) {
        this.recordList = recordList;
    }

    @Override
    public String toString() {
        return "PhotoBean{" +
                "id=" + id +
                ", patientId='" + patientId + '\'' +
                ", thumbPath='" + thumbPath + '\'' +
                ", backupNote='" + backupNote + '\'' +
                ", sickPart='" + sickPart + '\'' +
                ", tag='" + tag + '\'' +
                ", photoMode='" + photoMode + '\'' +
                ", PhotoStatus='" + PhotoStatus + '\'' +
                ", isBackUp='" + isBackUp + '\'' +
                ", photoUrl='" + photoUrl + '\'' +
                ", createTime='" + createTime + '\'' +
                '}';
    }

    public PhotoBean() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor field for
        // field.
        dest.writeInt(this.id);
        dest.writeLong(this.time);
        dest.writeString(this.thumbPath);
        dest.writeString(this.filePath);
        dest.writeString(this.fileName);
        dest.writeString(this.patient);
        dest.writeString(this.patientId);
        dest.writeString(this.backupNote);
        dest.writeString(this.sickPart);
        dest.writeString(this.tag);
        dest.writeString(this.photoMode);
        dest.writeString(this.createTime);
        dest.writeString(this.updateTime);
        dest.writeString(this.PhotoStatus);
        dest.writeString(this.isBackUp);
        dest.writeString(this.photoUrl);
        // The Record list is written as a typed list; the constructor rebuilds it with
        // Record.CREATOR.
        dest.writeTypedList(this.recordList);
    }

    /**
     * Mirrors writeToParcel exactly.
     */
    protected PhotoBean(Parcel in) {
        this.id = in.readInt();
        this.time = in.readLong();
        this.thumbPath = in.readString();
        this.filePath = in.readString();
        this.fileName = in.readString();
        this.patient = in.readString();
        this.patientId = in.readString();
        this.backupNote = in.readString();
        this.sickPart = in.readString();
        this.tag = in.readString();
        this.photoMode = in.readString();
        this.createTime = in.readString();
        this.updateTime = in.readString();
        this.PhotoStatus = in.readString();
        this.isBackUp = in.readString();
        this.photoUrl = in.readString();
        // A list written as null is read back as null.
        this.recordList = in.createTypedArrayList(Record.CREATOR);
    }

    public static final Parcelable.Creator<PhotoBean> CREATOR = new Parcelable.Creator<PhotoBean>() {
        @Override
        public PhotoBean createFromParcel(Parcel source) {
            return new PhotoBean(source);
        }

        @Override
        public PhotoBean[] newArray(int size) {
            return new PhotoBean[size];
        }
    };

    @Override
    public boolean equals(Object other) {
        PhotoBean p = (PhotoBean) other;
        // When both photos have a non-empty URL, only the URLs decide equality, so two copies with
        // different local paths still match.
        if (!TextUtils.isEmpty(p.getPhotoUrl()) && !TextUtils.isEmpty(this.getPhotoUrl())) {
            return p.getPhotoUrl().equals(this.getPhotoUrl());
        } else {
            // Otherwise compares local file paths; TextUtils.equals treats two null paths as
            // equal.
            return TextUtils.equals(p.getFilePath(), this.filePath);
        }
    }
}
