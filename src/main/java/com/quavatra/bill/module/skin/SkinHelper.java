/*
 * Switches the app's skin through SkinManager and then reapplies the bottom tab bar theme from the
 * active skin's resources, so the tabs pick up that skin's icons, colors and background. An empty
 * name or path restores the default skin and reapplies the theme at once. Otherwise the switch
 * runs through a callback, and the tab theme is reapplied only when it reports success. A
 * byte-count formatter sits alongside.
 */
package com.quavatra.bill.module.skin;

import android.os.Environment;
import android.text.TextUtils;

import com.quavatra.base.util.ToastUtil;
import com.quavatra.bill.BillMainActivity;
import com.zhy.changeskin.SkinManager;
import com.zhy.changeskin.SkinChangingCallback;

import java.io.File;

public class SkinHelper {

	public static String skinDirectory = Environment.getExternalStorageDirectory() + File.separator + "/quavatra/com.quavatra.bill/skin/";

	/**
	 * 更换皮肤
	 */
	public static void changeSkin(String skinName, String skinPath) {
		// A skin package is loaded only when both values are non-empty; either one empty means "no
		// skin".
		if (TextUtils.isEmpty(skinName) || TextUtils.isEmpty(skinPath)) {
			SkinManager.getInstance().removeSkin();
			applyTabTheme();
		} else {
			SkinManager.getInstance().changeSkin(skinName, skinPath, new SkinChangingCallback() {

				@Override
				public void onStart() {
				}

				@Override
				public void onComplete() {
					applyTabTheme();
					ToastUtil.showShortToast("换肤成功");
				}

				@Override
				public void onError(Exception e) {
					ToastUtil.showShortToast("换肤失败");
				}
			});
		}
	}

	private static void applyTabTheme() {
		// Does nothing while the main activity or its tab view is null, so calling it before the
		// tab bar exists is a no-op.
		if (BillMainActivity.instance != null && BillMainActivity.instance.tabView != null) {
			BillMainActivity.instance.tabView.setParamters("tab_backgourd", new String[] { "zhangdan_normal", "tubiao_normal", "faxian_normal",
					"wode_normal" }, new String[] { "zhangdan_click", "tubiao_click", "faxian_click", "wode_click" }, "jiyibi_normal", "jiyibi_click",
					"tabview_text_normal", "tabview_text_click");
			BillMainActivity.instance.tabView.invalidate();
		}
	}

	/**
	 * Integer division truncates at each step: 5,242,880 bytes becomes 5120 KB, then scaled = 5120
	 * * 100 / 1024 = 500, giving "5.0MB".
	 */
	public static String formatSize(long size) {
		if (size < 1024)
			return String.valueOf(size) + "B";
		size = size / 1024;
		if (size < 1024)
			return String.valueOf(size) + "KB";
		long mb = size / 1024;
		if (mb < 1024) {
			long scaled = size * 100 / 1024;
			return String.valueOf(scaled / 100) + "." + String.valueOf(scaled % 100) + "MB";
		}
		long scaled = mb * 100 / 1024;
		return String.valueOf(scaled / 100) + "." + String.valueOf(scaled % 100) + "GB";
	}

}
