/*
 * Holds a report (the reason, the reporting and reported users, the reported post and a remark)
 * and passes it between components as a Parcelable.
 */
package com.quavatra.forum.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVUser;

public class ReportModel implements Parcelable {
    public String reason;//举报原因
    public AVUser reporter;//举报者
    public AVUser reported;//被举报者
    /**
     * Parceling nests a full PostModel, which in turn carries its author, forum and vote list, so
     * the parcel grows with the post's content.
     */
    public PostModel post;//被举报内容
    public String remark;//补充说明
    public ReportModel() {

    }

    /**
     * Reads the reason, both users, the post and then the remark, in writeToParcel's order.
     */
    protected ReportModel(Parcel in) {
        reason = in.readString();
        reporter = in.readParcelable(AVUser.class.getClassLoader());
        reported = in.readParcelable(AVUser.class.getClassLoader());
        post = in.readParcelable(PostModel.class.getClassLoader());
        remark = in.readString();
    }

    public static final Creator<ReportModel> CREATOR = new Creator<ReportModel>() {
        @Override
        public ReportModel createFromParcel(Parcel in) {
            return new ReportModel(in);
        }

        @Override
        public ReportModel[] newArray(int size) {
            return new ReportModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reason);
        dest.writeParcelable(reporter, flags);
        dest.writeParcelable(reported, flags);
        dest.writeParcelable(post, flags);
        dest.writeString(remark);
    }
}
