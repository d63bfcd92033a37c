/*
 * Carries one comment, with its author, the user it replies to and its post, between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor move the same fields in the
 * same order, and that order alone tells the reader where each value begins. createdAt is not
 * among those fields, so a copy read from a parcel has it null.
 */
package com.quavatra.forum.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVUser;

import java.util.Date;

public class CommentModel implements Parcelable {
    public String objectId;
    public boolean anonymous;
    /**
     * Defaults to 1 for new instances, while a copy read from a parcel takes the sender's value.
     */
    public int status = 1;
    public int delete;

    public String content;
    public String replyModel;
    public String replyId;
    public long lastUpdateTime;

    public AVUser author;
    public AVUser replyTo;

    public int replyCount;//评论的评论
    public int viewCount;
    public int likeCount;

    public PostModel post;

    public Date createdAt;
    public CommentModel() {

    }


    /**
     * Reads fields in exactly the order writeToParcel writes them. The nested users and the post
     * are rebuilt through their own CREATORs, and a null written for any of them reads back as
     * null.
     */
    protected CommentModel(Parcel in) {
        objectId = in.readString();
        content = in.readString();
        anonymous = in.readByte() != 0;
        author = in.readParcelable(AVUser.class.getClassLoader());
        replyTo = in.readParcelable(AVUser.class.getClassLoader());
        post = in.readParcelable(PostModel.class.getClassLoader());
        replyModel = in.readString();
        replyId = in.readString();
        replyCount = in.readInt();
        viewCount = in.readInt();
        likeCount = in.readInt();
        delete = in.readInt();
        lastUpdateTime = in.readLong();
        status = in.readInt();
    }

    public static final Creator<CommentModel> CREATOR = new Creator<CommentModel>() {
        @Override
        public CommentModel createFromParcel(Parcel in) {
            return new CommentModel(in);
        }

        @Override
        public CommentModel[] newArray(int size) {
            return new CommentModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(content);
        // The boolean travels as one byte, 1 or 0, and any non-zero byte reads back as true.
        dest.writeByte((byte) (anonymous ? 1 : 0));
        dest.writeParcelable(author, flags);
        dest.writeParcelable(replyTo, flags);
        dest.writeParcelable(post, flags);
        dest.writeString(replyModel);
        dest.writeString(replyId);
        dest.writeInt(replyCount);
        dest.writeInt(viewCount);
        dest.writeInt(likeCount);
        dest.writeInt(delete);
        dest.writeLong(lastUpdateTime);
        dest.writeInt(status);
    }
}
