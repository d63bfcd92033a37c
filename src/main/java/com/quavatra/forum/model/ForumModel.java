/*
 * Describes a forum section (names, icon URL, description, pinned flag, owner and an age range)
 * and passes it between components as a Parcelable. Every field round-trips, read back in the
 * order it was written.
 */
package com.quavatra.forum.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVUser;

public class ForumModel implements Parcelable {
    public String objectId;
    public String name;//论坛名称
    public String nameEng;
    public String iconUrl;//论坛图标
    public String description;//论坛描述
    /**
     * False unless set, and parceled as a single byte.
     */
    public boolean pinned = false;//是否置顶
    public AVUser owner;
    public int minAge;
    public int maxAge;

    public ForumModel() {

    }

    /**
     * Must mirror writeToParcel field for field, because inserting a field in only one of the two
     * shifts every later read. The owner is rebuilt by AVUser's parcel support, and a null owner
     * reads back as null.
     */
    protected ForumModel(Parcel in) {
        objectId = in.readString();
        name = in.readString();
        nameEng = in.readString();
        iconUrl = in.readString();
        description = in.readString();
        pinned = in.readByte() != 0;
        owner = in.readParcelable(AVUser.class.getClassLoader());
        minAge = in.readInt();
        maxAge = in.readInt();
    }

    public static final Creator<ForumModel> CREATOR = new Creator<ForumModel>() {
        @Override
        public ForumModel createFromParcel(Parcel in) {
            return new ForumModel(in);
        }

        @Override
        public ForumModel[] newArray(int size) {
            return new ForumModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(name);
        dest.writeString(nameEng);
        dest.writeString(iconUrl);
        dest.writeString(description);
        dest.writeByte((byte) (pinned ? 1 : 0));
        dest.writeParcelable(owner, flags);
        dest.writeInt(minAge);
        dest.writeInt(maxAge);
    }
}
