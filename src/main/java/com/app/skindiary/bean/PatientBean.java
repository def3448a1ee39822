/*
 * Holds one patient's identity, display name, avatar path, gender code and birth string, and can
 * be passed between Android components as a Parcelable. writeToParcel writes id, patientId, name,
 * icon path, gender and birth in a fixed order. The Parcel constructor, reached through CREATOR,
 * reads them back in that same order, so the two must always be edited together. Getters mostly
 * return fields as stored, except that gender and birth are turned into display values.
 */
package com.app.skindiary.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PatientBean implements Parcelable {
    private int id;
    private String patientId;
    private String patientName;
    private String patientIconPath;
    private int patientGender;
    private String patientBirth;
    /**
     * Returned by getPatientBirth in place of a null patientBirth.
     */
    private String defaultBirth = "2000-00-00";
    private boolean isTop;

    public PatientBean() {
    }

    /**
     * The avatar argument comes third here but is stored in patientIconPath, and isTop keeps its
     * default false.
     */
    public PatientBean(int id, String patientId, String avatar, String patientName, int patientGender, String birth) {
        this.id = id;
        this.patientId = patientId;
        this.patientName = patientName;
        this.patientGender = patientGender;
        this.patientBirth = birth;
        this.patientIconPath = avatar;
    }

    public PatientBean(int id, String patientId, String patientName,
                       String patientIconPath, int patientGender,
                       String patientBirth, boolean isTop) {
        this.id = id;
        this.patientId = patientId;
        this.patientName = patientName;
        this.patientIconPath = patientIconPath;
        this.patientGender = patientGender;
        this.patientBirth = patientBirth;
        this.isTop = isTop;
    }

    /**
     * Reads each field in exactly the order writeToParcel writes it; moving one read misaligns
     * every later field.
     */
    public PatientBean(Parcel in) {
        id = in.readInt();
        patientId = in.readString();
        patientName = in.readString();
        patientIconPath = in.readString();
        patientGender = in.readInt();
        patientBirth = in.readString();
    }

    /**
     * Leaves id at its default 0 and isTop at false.
     */
    public PatientBean(String patientId, String patientName,
                String patientIcon, int patientGender, String patientBirth) {
        this.patientId = patientId;
        this.patientName = patientName;
        this.patientIconPath = patientIcon;
        this.patientGender = patientGender;
        this.patientBirth = patientBirth;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(patientId);
        parcel.writeString(patientName);
        parcel.writeString(patientIconPath);
        parcel.writeInt(patientGender);
        parcel.writeString(patientBirth);
    }

    public static final Creator<PatientBean> CREATOR = new Creator<PatientBean>() {
        @Override
        public PatientBean createFromParcel(Parcel in) {
            return new PatientBean(in);
        }

        @Override
        public PatientBean[] newArray(int size) {
            return new PatientBean[size];
        }
    };

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getPatientIconPath() {
        return patientIconPath;
    }

    public void setPatientIconPath(String patientIconPath) {
        this.patientIconPath = patientIconPath;
    }

    public int getPatientGender() {
        return patientGender;
    }

    /**
     * Only gender code 1 maps to 男; every other value, including 0 or 2, yields 女.
     */
    public String getPatientGenderString() {
        return patientGender == 1 ? "男" : "女";
    }

    public void setPatientGender(int patientGender) {
        this.patientGender = patientGender;
    }

    /**
     * Keeps only the text before the first space, so "1990-05-12 08:00:00" becomes "1990-05-12"; a
     * value with no space comes back whole, and null gives defaultBirth.
     */
    public String getPatientBirth() {
        return patientBirth != null ? patientBirth.split(" ")[0] : defaultBirth;
    }

    public void setPatientBirth(String patientBirth) {
        this.patientBirth = patientBirth;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "PatientBean{" +
                "id=" + id +
                ", patientId='" + patientId + '\'' +
                ", patientName='" + patientName + '\'' +
                ", patientIconPath='" + patientIconPath + '\'' +
                ", patientGender=" + patientGender +
                ", patientBirth='" + patientBirth + '\'' +
                ", isTop=" + isTop +
                '}';
    }
}
