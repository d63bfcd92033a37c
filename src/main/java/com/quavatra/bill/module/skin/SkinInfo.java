/*
 * Data holder for one skin package; SkinQuery fills it, and the adapter updates progress and
 * downloadCount.
 */
package com.quavatra.bill.module.skin;

import com.avos.avoscloud.AVFile;

import java.util.Date;

public class SkinInfo {
	public String objectId;
	public String name;
	public String previewUrl;
	public String packageName;
	public AVFile packageFile;
	public long fileSize;
	public int downloadCount;
	public int skinVersion;
	public int progress;
	public Date createdDate;
	public int price;
}
