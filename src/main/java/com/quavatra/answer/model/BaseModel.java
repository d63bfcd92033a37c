package com.quavatra.answer.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVUser;

public class BaseModel implements Parcelable{

	public int type;
	public String title;
	public AVUser user;
	public String content;
	public boolean isTop;
	public boolean isHidden;
	public boolean isDeleted = false;
	public long createTime;
	public long updateTime;
	public int likeCount;
	public int commentCount;
	public int viewCount;
	
	public BaseModel(){
		
	}


	protected BaseModel(Parcel in) {
		type = in.readInt();
		title = in.readString();
		user = in.readParcelable(AVUser.class.getClassLoader());
		content = in.readString();
		isTop = in.readByte() != 0;
		isHidden = in.readByte() != 0;
		isDeleted = in.readByte() != 0;
		createTime = in.readLong();
		updateTime = in.readLong();
		likeCount = in.readInt();
		commentCount = in.readInt();
		viewCount = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(title);
		dest.writeParcelable(user, flags);
		dest.writeString(content);
		dest.writeByte((byte) (isTop ? 1 : 0));
		dest.writeByte((byte) (isHidden ? 1 : 0));
		dest.writeByte((byte) (isDeleted ? 1 : 0));
		dest.writeLong(createTime);
		dest.writeLong(updateTime);
		dest.writeInt(likeCount);
		dest.writeInt(commentCount);
		dest.writeInt(viewCount);
	}

	public static final Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator() {

		@Override
		public BaseModel createFromParcel(Parcel source) {
			BaseModel result = parseParcel(source);
			return result;
		}

		@Override
		public BaseModel[] newArray(int size) {
			return newArrayOf(size);
		}

		public BaseModel parseParcel(Parcel source) {
			BaseModel ret = new BaseModel(source);
			return ret;
		}

		public BaseModel[] newArrayOf(int size) {
			return new BaseModel[size];
		}

	};
}
