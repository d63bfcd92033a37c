/*
 * Records a search (keyword, topic category, package name, searching user and a version string)
 * and passes it as a Parcelable, with all five fields round-tripping in one order.
 */
package com.quavatra.forum.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVUser;

public class SearchKeyWordModel implements Parcelable {
    public String keyword;//搜索关键字
    public String category;//话题分类
    public String packageName;
    public AVUser user;
    public String version;

    public SearchKeyWordModel() {

    }

    /**
     * Field order here matches writeToParcel. The user is the only nested Parcelable, and a null
     * user reads back as null.
     */
    protected SearchKeyWordModel(Parcel in) {
        keyword = in.readString();
        category = in.readString();
        packageName = in.readString();
        user = in.readParcelable(AVUser.class.getClassLoader());
        version = in.readString();
    }

    public static final Creator<SearchKeyWordModel> CREATOR = new Creator<SearchKeyWordModel>() {
        @Override
        public SearchKeyWordModel createFromParcel(Parcel in) {
            return new SearchKeyWordModel(in);
        }

        @Override
        public SearchKeyWordModel[] newArray(int size) {
            return new SearchKeyWordModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any of the strings may be null, since writeString stores null and readString returns it as
     * null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(keyword);
        dest.writeString(category);
        dest.writeString(packageName);
        dest.writeParcelable(user, flags);
        dest.writeString(version);
    }
}
