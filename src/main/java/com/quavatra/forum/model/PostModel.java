/*
 * Holds a forum post with its author, its forum (which brings that forum's owner along) and its
 * vote options, and moves it between components as a Parcelable. writeToParcel and the Parcel
 * constructor share one field order. hasImage is not parceled, so copies read it back as false.
 */
package com.quavatra.forum.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVUser;

import java.util.ArrayList;

public class PostModel implements Parcelable {

    /**
     * 1 for new instances, while copies read from a parcel take the sent value.
     */
    public int status = 1;
    public int viewCount;
    public int delete;

    public long lastUpdateTime;
    public long lastReplyTime;

    public String objectId;
    public String title;//标题
    public String content;//内容

    public AVUser author;//发布者
    public ForumModel forum;//所属版块

    public boolean anonymous;//是否匿名
    public boolean canReply;//是否可回复
    public boolean hasVote;//是否有投票

    public String tag;//帖子状态

    public int upCount;
    public int reportCount;

    public int replyCount;

    /**
     * Parceled as a typed list through VoteModel.CREATOR, so a null list reads back as null rather
     * than empty.
     */
    public ArrayList<VoteModel> votes;

    public boolean hasImage;// 发帖时标记，不上传

    public PostModel() {
    }

    /**
     * Reads in writeToParcel's order: three strings, three boolean bytes, the nested author and
     * forum, the vote list, then counters and timestamps, tag, upCount and reportCount, with
     * status last.
     */
    protected PostModel(Parcel in) {
        objectId = in.readString();
        title = in.readString();
        content = in.readString();
        anonymous = in.readByte() != 0;
        canReply = in.readByte() != 0;
        hasVote = in.readByte() != 0;
        author = in.readParcelable(AVUser.class.getClassLoader());
        // Each nested Parcelable is written with its class name and rebuilt with this class
        // loader, so ForumModel's own field order applies inside it.
        forum = in.readParcelable(ForumModel.class.getClassLoader());
        votes = in.createTypedArrayList(VoteModel.CREATOR);
        replyCount = in.readInt();
        viewCount = in.readInt();
        delete = in.readInt();
        lastUpdateTime = in.readLong();
        lastReplyTime = in.readLong();
        tag = in.readString();
        upCount = in.readInt();
        reportCount = in.readInt();
        status = in.readInt();
    }

    public static final Creator<PostModel> CREATOR = new Creator<PostModel>() {
        @Override
        public PostModel createFromParcel(Parcel in) {
            return new PostModel(in);
        }

        @Override
        public PostModel[] newArray(int size) {
            return new PostModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeByte((byte) (anonymous ? 1 : 0));
        dest.writeByte((byte) (canReply ? 1 : 0));
        dest.writeByte((byte) (hasVote ? 1 : 0));
        dest.writeParcelable(author, flags);
        dest.writeParcelable(forum, flags);
        dest.writeTypedList(votes);
        dest.writeInt(replyCount);
        dest.writeInt(viewCount);
        dest.writeInt(delete);
        dest.writeLong(lastUpdateTime);
        dest.writeLong(lastReplyTime);
        dest.writeString(tag);
        dest.writeInt(upCount);
        dest.writeInt(reportCount);
        dest.writeInt(status);
    }
}
