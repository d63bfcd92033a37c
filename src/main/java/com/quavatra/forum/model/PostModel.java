package com.quavatra.forum.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVUser;

import java.util.ArrayList;

/**
 * Parcelable post; it carries its forum and votes, so unparcelling also rebuilds nested ForumModel
 * and VoteModel objects.
 */
public class PostModel implements Parcelable {

    /**
     * Defaults to 1; the parcelled value replaces it.
     */
    public int viewStatus = 1;
    public int viewCount;
    public int likeCount;

    /**
     * Times are stored as longs here, while CommentModel uses Date.
     */
    public long createdAt;
    public long updatedAt;

    public String title;//标题
    public String content;//内容
    public String coverUrl;//封面图

    public AVUser author;//发布者
    public ForumModel forum;//所属版块

    public boolean isTop;//是否置顶
    public boolean isEssence;//是否精华
    public boolean isLocked;//帖子是否锁定

    public String location;//发帖位置

    public int upCount;
    public int downCount;

    public int replyCount;

    public ArrayList<VoteModel> votes;

    public boolean hasImage;// 发帖时标记，不上传

    public PostModel() {
    }

    /**
     * The order must match writeToParcel exactly; createTypedArrayList gives back null when null
     * was written.
     */
    protected PostModel(Parcel in) {
        title = in.readString();
        content = in.readString();
        coverUrl = in.readString();
        isTop = in.readByte() != 0;
        isEssence = in.readByte() != 0;
        isLocked = in.readByte() != 0;
        author = in.readParcelable(AVUser.class.getClassLoader());
        forum = in.readParcelable(ForumModel.class.getClassLoader());
        // Uses VoteModel.CREATOR, so VoteModel's own parcel order matters here too.
        votes = in.createTypedArrayList(VoteModel.CREATOR);
        replyCount = in.readInt();
        viewCount = in.readInt();
        likeCount = in.readInt();
        createdAt = in.readLong();
        updatedAt = in.readLong();
        location = in.readString();
        upCount = in.readInt();
        downCount = in.readInt();
        viewStatus = in.readInt();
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
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(coverUrl);
        dest.writeByte((byte) (isTop ? 1 : 0));
        dest.writeByte((byte) (isEssence ? 1 : 0));
        dest.writeByte((byte) (isLocked ? 1 : 0));
        dest.writeParcelable(author, flags);
        dest.writeParcelable(forum, flags);
        dest.writeTypedList(votes);
        dest.writeInt(replyCount);
        dest.writeInt(viewCount);
        dest.writeInt(likeCount);
        dest.writeLong(createdAt);
        dest.writeLong(updatedAt);
        dest.writeString(location);
        dest.writeInt(upCount);
        dest.writeInt(downCount);
        dest.writeInt(viewStatus);
    }
}
