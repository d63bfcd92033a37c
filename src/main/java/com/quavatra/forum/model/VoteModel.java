/*
 * One vote option, made of an id, an int value and its text, parceled in a fixed order so that
 * PostModel can carry a list of them through VoteModel.CREATOR.
 */
package com.quavatra.forum.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VoteModel implements Parcelable {
    public String objectId;
    public int value;
    public String content;

    public VoteModel() {

    }

    /**
     * The order is objectId, value, content, matching writeToParcel.
     */
    protected VoteModel(Parcel in) {
        objectId = in.readString();
        value = in.readInt();
        content = in.readString();
    }

    /**
     * PostModel's constructor passes this CREATOR to createTypedArrayList, so reading a post's
     * vote list depends on it.
     */
    public static final Creator<VoteModel> CREATOR = new Creator<VoteModel>() {
        @Override
        public VoteModel createFromParcel(Parcel in) {
            return new VoteModel(in);
        }

        @Override
        public VoteModel[] newArray(int size) {
            return new VoteModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeInt(value);
        dest.writeString(content);
    }
}
