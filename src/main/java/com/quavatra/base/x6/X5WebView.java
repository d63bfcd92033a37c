/*
 * Configures every instance with the same web settings as soon as it is built. It can also tie a
 * SwipeRefreshLayout to the page scroll, so pull-to-refresh is on only while the page sits at its
 * top: setScrollControl links the layout once, and onScrollChanged then keeps it in step.
 */
package com.quavatra.base.x6;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 应用内网页控件：统一的网页设置；可把下拉刷新交给页面的滚动位置控制
 */
public class X5WebView extends WebView {

	/**
	 * Null until setScrollControl runs; onScrollChanged skips the toggle while it is null.
	 */
	private SwipeRefreshLayout scrollControl;

	public X5WebView(Context context) {
		this(context, null);
	}

	public X5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSettings();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initSettings() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDefaultTextEncodingName("utf-8");
	}

	/**
	 * 页面滚到顶部时才允许下拉刷新
	 */
	public void setScrollControl(SwipeRefreshLayout refreshLayout) {
		scrollControl = refreshLayout;
		scrollControl.setEnabled(getScrollY() == 0);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollControl != null) {
			scrollControl.setEnabled(t == 0);
		}
	}
}
