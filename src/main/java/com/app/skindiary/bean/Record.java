package com.app.skindiary.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A voice note of a photo. The field names are the Gson keys stored in the DB and sent to the
 * server as voiceNotes: name (file name), duration (whole seconds), uri (local path, or the
 * uploaded URL once it contains "http").
 */
public class Record implements Parcelable, Serializable {
    private String name;
    private int duration;
    private String uri;

    public Record() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor.
        dest.writeString(this.name);
        dest.writeInt(this.duration);
        dest.writeString(this.uri);
    }

    protected Record(Parcel in) {
        this.name = in.readString();
        this.duration = in.readInt();
        this.uri = in.readString();
    }

    public static final Parcelable.Creator<Record> CREATOR = new Parcelable.Creator<Record>() {
        @Override
        public Record createFromParcel(Parcel source) {
            return new Record(source);
        }

        @Override
        public Record[] newArray(int size) {
            return new Record[size];
        }
    };
}
