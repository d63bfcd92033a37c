/*
 * Holds a push message (title, content, type, target object id, link and sending user) and parcels
 * all six fields in one fixed order so it can pass between components.
 */
package com.quavatra.forum.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVUser;

public class PushModel implements Parcelable {
    public String title;
    public String content;
    public String type;
    public String objectId;
    public String url;
    public AVUser sender;

    public PushModel() {

    }
    /**
     * Reads title, content, type, objectId and url, then the sender, matching writeToParcel. A
     * null sender reads back as null.
     */
    protected PushModel(Parcel in) {
        title = in.readString();
        content = in.readString();
        type = in.readString();
        objectId = in.readString();
        url = in.readString();
        sender = in.readParcelable(AVUser.class.getClassLoader());
    }
    public static final Creator<PushModel> CREATOR = new Creator<PushModel>() {
        @Override
        public PushModel createFromParcel(Parcel in) {
            return new PushModel(in);
        }

        @Override
        public PushModel[] newArray(int size) {
            return new PushModel[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(type);
        dest.writeString(objectId);
        dest.writeString(url);
        dest.writeParcelable(sender, flags);
    }
}
