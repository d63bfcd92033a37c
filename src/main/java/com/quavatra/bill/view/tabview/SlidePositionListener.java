/*
 * Callbacks for a horizontally paged view, one for continuous offset changes and one for the
 * settled page index.
 */
package com.quavatra.bill.view.tabview;

public interface SlidePositionListener {

	/**
	 * 页面偏移量改变是触发
	 */
	void onSlideOffset(float distance);

	/**
	 * 页面切换是触发
	 */
	void onPositionChanged(int position);
}
