/*
 * Builds two-state selectors, either as a StateListDrawable or as a ColorStateList. Pressed,
 * selected and checked all share the second value, and any other state gets the first. Every other
 * public method is an alias that forwards, directly or through the color or resource overload, to
 * createSelector(Drawable, Drawable) or createColorStateList.
 */
package com.quavatra.base.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * 按状态（按下、选中）切换的背景与文字颜色
 */
public class DrawableUtils {

	private static final int[] PRESSED = { android.R.attr.state_pressed };
	private static final int[] SELECTED = { android.R.attr.state_selected };
	private static final int[] CHECKED = { android.R.attr.state_checked };
	/**
	 * The empty state set matches any state, and both StateListDrawable and ColorStateList take
	 * the first matching entry, so NORMAL must always be listed last.
	 */
	private static final int[] NORMAL = {};

	/** 普通、按下两态（选中同按下） */
	public static Drawable createSelector(Drawable normal, Drawable pressed) {
		// A view that is both pressed and selected matches PRESSED first, but since all three
		// special states map to the same drawable, the order among them does not change the
		// result.
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(PRESSED, pressed);
		drawable.addState(SELECTED, pressed);
		drawable.addState(CHECKED, pressed);
		// Added last; placed earlier, the empty set would shadow every state after it.
		drawable.addState(NORMAL, normal);
		return drawable;
	}

	public static Drawable createSelector(int colorNormal, int colorPressed) {
		return createSelector(new ColorDrawable(colorNormal), new ColorDrawable(colorPressed));
	}

	public static Drawable createSelector(Context context, int resNormal, int resPressed) {
		// Both ids are resolved through the given context's resources on each call; an unknown id
		// throws from getDrawable.
		return createSelector(context.getResources().getDrawable(resNormal), context.getResources().getDrawable(resPressed));
	}

	public static Drawable createDrawable(int colorNormal, int colorPressed) {
		return createSelector(colorNormal, colorPressed);
	}

	public static Drawable createDrawable(Context context, int resNormal, int resPressed) {
		return createSelector(context, resNormal, resPressed);
	}

	public static Drawable createStateDrawable(int colorNormal, int colorPressed) {
		return createSelector(colorNormal, colorPressed);
	}

	public static Drawable createStateDrawable(Drawable normal, Drawable pressed) {
		return createSelector(normal, pressed);
	}

	public static Drawable createStateDrawable(Context context, int resNormal, int resPressed) {
		return createSelector(context, resNormal, resPressed);
	}

	public static Drawable createBackground(int colorNormal, int colorPressed) {
		return createSelector(colorNormal, colorPressed);
	}

	public static Drawable createBackground(Drawable normal, Drawable pressed) {
		return createSelector(normal, pressed);
	}

	public static Drawable newSelector(Drawable normal, Drawable pressed) {
		return createSelector(normal, pressed);
	}

	public static Drawable selectorDrawable(Context context, int resNormal, int resPressed) {
		return createSelector(context, resNormal, resPressed);
	}

	public static Drawable createColorSelector(int colorNormal, int colorPressed) {
		return createSelector(colorNormal, colorPressed);
	}

	public static Drawable createRectDrawable(int colorNormal, int colorPressed) {
		return createSelector(colorNormal, colorPressed);
	}

	public static ColorStateList createColorStateList(int normal, int selected) {
		// The two arrays are parallel, so states[i] pairs with colors[i] and the trailing empty
		// state supplies normal; for example, (gray, red) gives red when pressed, selected or
		// checked and gray otherwise.
		return new ColorStateList(new int[][] { PRESSED, SELECTED, CHECKED, NORMAL },
				new int[] { selected, selected, selected, normal });
	}

	public static ColorStateList createTextColor(int normal, int selected) {
		return createColorStateList(normal, selected);
	}
}
