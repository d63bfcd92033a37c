package com.quavatra.forum.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVUser;

import java.util.Date;

/**
 * Parcelable comment. The read order in the Parcel constructor must match writeToParcel field for
 * field. createdAt is not parcelled, so it is null after unparcelling.
 */
public class CommentModel implements Parcelable {
    public String content;
    public boolean anonymous;
    /**
     * Defaults to 1 for new comments; the parcelled value replaces it.
     */
    public int status = 1;
    public int reportCount;

    public String quote;
    public String imageUrl;
    public String location;
    public long timestamp;

    public AVUser author;
    public AVUser replyTo;

    public int upCount;
    public int downCount;
    public int replyCount;//评论的评论

    public PostModel post;

    public Date createdAt;
    public CommentModel() {

    }


    /**
     * Reads in the same order as writeToParcel; any field added must go in the same place in both.
     */
    protected CommentModel(Parcel in) {
        content = in.readString();
        quote = in.readString();
        anonymous = in.readByte() != 0;
        author = in.readParcelable(AVUser.class.getClassLoader());
        replyTo = in.readParcelable(AVUser.class.getClassLoader());
        post = in.readParcelable(PostModel.class.getClassLoader());
        imageUrl = in.readString();
        location = in.readString();
        upCount = in.readInt();
        downCount = in.readInt();
        replyCount = in.readInt();
        reportCount = in.readInt();
        timestamp = in.readLong();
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
        dest.writeString(content);
        dest.writeString(quote);
        dest.writeByte((byte) (anonymous ? 1 : 0));
        dest.writeParcelable(author, flags);
        dest.writeParcelable(replyTo, flags);
        dest.writeParcelable(post, flags);
        dest.writeString(imageUrl);
        dest.writeString(location);
        dest.writeInt(upCount);
        dest.writeInt(downCount);
        dest.writeInt(replyCount);
        dest.writeInt(reportCount);
        dest.writeLong(timestamp);
        dest.writeInt(status);
    }
}
