/*
 * A WebView set up for a small ad: scrolling, drag moves and long presses are suppressed, and
 * every link the page tries to open is intercepted. Links that match the ad checks are opened as a
 * new WebH5Activity screen and logged as an analytics event. All other navigation is dropped.
 * Connection, DNS and timeout errors hide the view.
 */
package com.quavatra.addam.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.util.DnsChecker;
import com.umeng.analytics.MobclickAgent;

/**
 * 自定义WebView
 */
@SuppressLint("NewApi")
public class AdWebView extends WebView {

	/**
	 * Constructor context, used only for the analytics event; the activity launch goes through
	 * getContext().
	 */
	private Context context;

	public AdWebView(Context context) {
		super(context);
		this.context = context;
		initWebView();
	}

	public AdWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initWebView();
	}

	private void initWebView() {
		setWebViewClient(webViewClient);
		setHorizontalScrollBarEnabled(false);// not show
		setVerticalScrollBarEnabled(false);// not show
		configureSettings();
		// This runs from the constructor, before the view has a parent, so getRootView() is this
		// view. Consuming ACTION_MOVE keeps drags from reaching the WebView's own scrolling, while
		// down and up events still pass through as taps.
		getRootView().setClickable(true);
		getRootView().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 拦截滑动事件
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});
		this.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				return true; // 禁止长按操作
			}
		});

	}

	// 禁止滚动
	@Override
	public void scrollTo(int x, int y) {
		// Pins the scroll position to the origin whatever offset is asked for, so the content
		// never shifts even when a page script or a fling tries to scroll.
		super.scrollTo(0, 0);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureSettings() {
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);// 支持js
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAllowFileAccess(false);// 设置不可访问文件
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);// 支持内容重新布局
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportMultipleWindows(false);// 多窗口
		webSettings.setAppCacheEnabled(true);// 开启H5(APPCache)缓存功能
		webSettings.setDomStorageEnabled(true);// 开启 DOM storage API 功能
		webSettings.setGeolocationEnabled(true);// 开启地理定位功能
		webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLoadsImagesAutomatically(true);// 支持自动加载图片
		if (Build.VERSION.SDK_INT >= 17) {
			webSettings.setAllowUniversalAccessFromFileURLs(false);
			webSettings.setAllowFileAccessFromFileURLs(false);
		}
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 关闭webview中缓存
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		webSettings.setDisplayZoomControls(false);// 屏蔽缩放控件
		webSettings.setBlockNetworkImage(false);// 是否阻塞加载网络图片
		if (Build.VERSION.SDK_INT >= 21) {
			// 设置混合模式(https与http同时使用)
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		webSettings.setDefaultTextEncodingName("utf-8");
		// 设置页面背景色透明
		setBackgroundColor(Color.TRANSPARENT);
	}

	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true for every URL means the web view never navigates on its own. A URL
			// containing either marker substring, or one that DnsChecker accepts, opens in
			// WebH5Activity with a fixed title; any other URL is ignored.
			if (url.contains("adchannel") || url.contains("engine") || DnsChecker.isInDnsConfig(url)) {
				MobclickAgent.onEvent(context, "ad_ad_hudong");
				Intent intent = new Intent(getContext(), WebH5Activity.class);
				intent.putExtra("title", "抢红包(互动广告)");
				intent.putExtra("url", url);
				getContext().startActivity(intent);
			}

			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_TIMEOUT) {

				// Hides only this web view; a parent such as AdRelativeLayout and its close label
				// keep their own visibility. Other error codes leave the view shown.
				setVisibility(GONE);
			}
		}

	};
}
