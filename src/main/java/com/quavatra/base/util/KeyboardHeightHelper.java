/*
 * Keeps a view above the soft keyboard by setting its bottom margin to the keyboard height.
 * register switches the window to adjustResize with the keyboard initially hidden. On API 19 and
 * later it also attaches a global-layout listener to the decor view. Each layout pass takes the
 * height as screen height minus the bottom of the visible window frame and updates the margin only
 * when it has changed. The target view must sit in a RelativeLayout, because its layout params are
 * cast to that type.
 */
package com.quavatra.base.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

/**
 * 软键盘高度获取、监听帮助类
 */
public class KeyboardHeightHelper {
	private Activity activity;
	private View rootView;
	private View targetView; //目标view

	/**
	 * Gap measured while the keyboard is closed; it is subtracted only when hasSmartBar is true.
	 */
	private int lastKeyboardHeight;

	public KeyboardHeightHelper(Activity context, View targetView) {
		this.activity = context;
		this.rootView = context.getWindow().getDecorView();
		this.targetView = targetView;
	}

	public void register() {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		if (Build.VERSION.SDK_INT >= 19) {
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		}
	}

	/**
	 * True whenever Build exposes a hasSmartBar method; the method is only looked up, never
	 * invoked.
	 */
	public static boolean hasSmartBar() {
		try {
			// 反射检查Build.hasSmartBar()是否存在
			Method method = Build.class.getMethod("hasSmartBar");
			return method != null;
		} catch (Exception e) {
			return false;
		}
	}

	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			Rect rect = new Rect();
			rootView.getWindowVisibleDisplayFrame(rect);
			Context c = rootView.getContext();
			int screenHeight = c.getResources().getDisplayMetrics().heightPixels;
			// e.g. a 1920 px screen with a visible frame ending at 1200 gives 720.
			int keyboardHeight = screenHeight - rect.bottom;

			//软键盘显示或收起
			if (hasSmartBar()) {
				// With density 3, 100 dp is 300 px. A closed-keyboard gap of 144 is stored, so a
				// later raw height of 864 becomes 720.
				if (keyboardHeight < UiUtil.dpToPx(100)) {
					//小于100dp视为键盘收起
					lastKeyboardHeight = keyboardHeight; //保存键盘收起时多出来的高度
				}
				keyboardHeight -= lastKeyboardHeight;
			}
			if (keyboardHeight < 0) {
				keyboardHeight = 0;
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
			// The margin is compared before requestLayout because each layout fires this listener
			// again; setting it unconditionally would keep relayouting.
			if (keyboardHeight != 0) {
				if (params.bottomMargin != keyboardHeight) {
					params.setMargins(0, 0, 0, keyboardHeight);
					targetView.requestLayout();
				}
			} else {//底部高度为0
				if (params.bottomMargin != 0) {
					params.setMargins(0, 0, 0, 0);
					targetView.requestLayout();
				}
			}
		}
	};
}
