/*
 * Holds the fields shared by question and answer records and moves them through Android Parcels.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, because
 * a Parcel carries no field names. Only fields declared here travel, and CREATOR always builds a
 * plain BaseModel, so a subclass's own fields, such as an answer's question, are not carried.
 */
package com.quavatra.answer.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVUser;

public class BaseModel implements Parcelable{

	public int version;
	public String objectId;
	public AVUser user;
	public String content;
	public boolean anonymous;
	public boolean checked;
	public boolean isDeleted = false;
	public long createTime;
	public long updateTime;
	public int viewerCount;
	public int likeCount;
	public int viewCount;
	
	public BaseModel(){
		
	}


	/**
	 * Reads fields in the exact order writeToParcel writes them. Each boolean comes back from one
	 * byte, and any non-zero byte means true.
	 */
	protected BaseModel(Parcel in) {
		version = in.readInt();
		objectId = in.readString();
		user = in.readParcelable(AVUser.class.getClassLoader());
		content = in.readString();
		anonymous = in.readByte() != 0;
		checked = in.readByte() != 0;
		isDeleted = in.readByte() != 0;
		createTime = in.readLong();
		updateTime = in.readLong();
		viewerCount = in.readInt();
		likeCount = in.readInt();
		viewCount = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(version);
		dest.writeString(objectId);
		dest.writeParcelable(user, flags);
		dest.writeString(content);
		dest.writeByte((byte) (anonymous ? 1 : 0));
		dest.writeByte((byte) (checked ? 1 : 0));
		dest.writeByte((byte) (isDeleted ? 1 : 0));
		dest.writeLong(createTime);
		dest.writeLong(updateTime);
		dest.writeInt(viewerCount);
		dest.writeInt(likeCount);
		dest.writeInt(viewCount);
	}

	public static final Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator() {

		@Override
		public BaseModel createFromParcel(Parcel source) {
			return parseParcel(source);
		}

		@Override
		public BaseModel[] newArray(int size) {
			return newArrayOf(size);
		}

		public BaseModel parseParcel(Parcel source) {
			return new BaseModel(source);
		}

		public BaseModel[] newArrayOf(int size) {
			return new BaseModel[size];
		}

	};
}
