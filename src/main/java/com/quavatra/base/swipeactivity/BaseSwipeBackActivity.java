/*
 * Keeps one lazily created LoadingDialog per activity and reuses it across every show call until
 * the activity is destroyed. setupStatusBar is a separate static helper for a transparent status
 * bar.
 */
package com.quavatra.base.swipeactivity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;

import com.quavatra.base.view.LoadingDialog;

/**
 * 基类：加载框与沉浸式状态栏
 */
public class BaseSwipeBackActivity extends FragmentActivity {

	private LoadingDialog loadingDialog;

	public void showLoading(String message) {
		showLoading(message, false);
	}

	public void showLoading(String message, boolean cancelable) {
		// Showing a dialog while the activity is finishing can fail with a window error, so the
		// call is ignored.
		if (isFinishing()) {
			return;
		}
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		loadingDialog.setCancelable(cancelable);
		loadingDialog.messageView.setText(message);
		// Repeat calls only refresh the text and cancelable flag on the visible dialog instead of
		// showing it again.
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public void showLoadingCancelable(String message, boolean cancelable) {
		showLoading(message, cancelable);
	}

	public void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	public void dismissLoading() {
		hideLoading();
	}

	@Override
	protected void onDestroy() {
		// Dismissing before super.onDestroy keeps the dialog's window from outliving the activity.
		hideLoading();
		super.onDestroy();
	}

	/**
	 * 状态栏透明，内容延伸到状态栏下
	 */
	public static void setupStatusBar(Activity activity, View rootView) {
		// The status bar color APIs exist only from API 21; older devices are left as they are.
		if (Build.VERSION.SDK_INT >= 21) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
			activity.getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}
}
