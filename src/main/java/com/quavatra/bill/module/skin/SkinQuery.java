/*
 * Fetches one page of skin packages from the SkinPackage class and converts each record into a
 * SkinInfo for the caller. Paging is keyed on creation time: a non-null lastCreatedDate returns
 * only records created after it. Errors are shown as a toast, and the callback still gets an empty
 * list along with the exception.
 */
package com.quavatra.bill.module.skin;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.forum.data.RemoteRepository.ResultCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SkinQuery {
	public static void queryOnlineSkins(int pageSize, Date lastCreatedDate,
			final ResultCallback callback) {
		AVQuery query = new AVQuery("SkinPackage");
		query.orderByAscending("createdAt");
		if (lastCreatedDate != null) {
			query.whereGreaterThan("createdAt", lastCreatedDate);
		}
		// Ascending by creation date first, then by money: the paging cursor in SkinActivity
		// relies on creation order, so money only adds a second key.
		query.addAscendingOrder("money");
		query.limit(pageSize);
		// Including the package and preview files lets toSkinInfo read their URL and size from the
		// fetched records.
		query.include("package");
		query.include("preview");
		// Only records with skinVersion below 3 are returned, limited to the android platform and
		// this app's name.
		query.whereLessThan("skinVersion", Integer.valueOf(3));
		query.whereEqualTo("platform", "android");
		query.whereEqualTo("app", AppConfig.appName);

		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> result, AVException e) {
				if (e == null) {
					List skinInfoList = new ArrayList();
					for (int i = 0; i < result.size(); i++) {
						skinInfoList
								.add(SkinQuery.toSkinInfo((AVObject) result
										.get(i)));
					}
					// e is null on this path, so the caller sees success with the converted list.
					callback.onResult(skinInfoList, e);
				} else {
					ToastUtil.showShortToast("在线获取皮肤失败："
							+ e.getMessage());
					// The caller gets an empty list plus the exception, which SkinActivity uses to
					// reopen paging.
					callback.onResult(new ArrayList(), e);
				}
			}
		});
	}

	private static SkinInfo toSkinInfo(AVObject obj) {
		if (obj == null) {
			return null;
		}
		SkinInfo info = new SkinInfo();
		info.skinVersion = obj.getInt("skinVersion");
		info.name = obj.getString("name");
		info.previewUrl = obj.getAVFile("preview").getUrl();
		info.packageFile = obj.getAVFile("package");
		info.fileSize = info.packageFile.getSize();
		info.packageName = obj.getString("packageName");
		info.createdDate = obj.getCreatedAt();
		info.downloadCount = obj.getInt("downloadCount");
		info.objectId = obj.getObjectId();
		// The money column becomes price, and any price above 0 puts the skin in the paid group.
		info.price = obj.getInt("money");
		return info;
	}
}
