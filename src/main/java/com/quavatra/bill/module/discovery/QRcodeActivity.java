/*
 * Shows a fixed web page in an X5WebView next to a static QR code image, with a progress bar while
 * loading and an error panel with a retry button when the connection fails. The loadFailed flag
 * carries the load state: showErrorView sets it, the retry click clears it, and onProgressChanged
 * reveals the web view at 100 only while it is clear. The menu button shares a bundled QR bitmap,
 * which is decoded and saved as a PNG the first time.
 */
package com.quavatra.bill.module.discovery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.base.util.UiUtil;
import com.quavatra.base.x6.X5WebView;
import com.quavatra.bill.R;
import com.quavatra.common.ShareDialogHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class QRcodeActivity extends BaseSwipeBackActivity {

	private Context context;
	private ImageView imgBack, imgMenu, imgQrcode;
	private TextView tvTitle, tvAttention;
	private ProgressBar progressBar;
	private X5WebView webView;
	private LinearLayout errorView;// 错误提示布局
	private Button refreshButton;// 刷新按钮

	/**
	 * Decoded on the first menu click and reused for later shares.
	 */
	private Bitmap qrBitmap = null;
	/**
	 * Keeps a page that still reaches 100 after an error hidden behind the error panel.
	 */
	private boolean loadFailed = false;// 是否加载出错

	private QRcodeClickListener clickListener = new QRcodeClickListener();
	private String url = "https://www.sample.example/daily/daily.html";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);
		MobclickAgent.onEvent(context, "QRcodeActivity_onCreate");
		bindViews();
		initViews();
		bindListeners();
	}

	private void bindViews() {
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgMenu = (ImageView) findViewById(R.id.imgMenu);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		imgQrcode = (ImageView) findViewById(R.id.imgQrcode);
		tvAttention = (TextView) findViewById(R.id.tvAttention);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		webView = (X5WebView) findViewById(R.id.x5WebView);

		errorView = (LinearLayout) findViewById(R.id.detail_webview_error);
		refreshButton = (Button) findViewById(R.id.detail_error_refresh);
	}

	private void initViews() {
		webView.loadUrl(url);
		// The title and the follow instructions are fixed strings; only the page above them comes
		// from the network.
		tvTitle.setText("美日签");
		tvAttention.setText(Html
				.fromHtml("关注方式：<font color=#828282>长按二维码保存手机或分享到微信，在微信中识别二维码关注；或在微信公众号内搜索“美日签”关注。</font>"));
	}

	private void bindListeners() {
		imgBack.setOnClickListener(clickListener);
		imgMenu.setOnClickListener(clickListener);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Only connection, host lookup and timeout errors show the error panel; other
				// error codes leave the page as it is.
				if (errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP
						|| errorCode == ERROR_TIMEOUT) {
					showErrorView();
				}
			}
		});

		WebChromeClient client = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int i) {
				super.onProgressChanged(view, i);
				// The bar is shown on every progress update and hidden at 100, so a reload after a
				// retry shows it again.
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(i);
				// At 100 the web view is revealed only if this load recorded no error.
				if (i == 100) {
					if (!loadFailed) {
						webView.setVisibility(View.VISIBLE);
					}
					progressBar.setVisibility(View.GONE);
				}
			}
		};
		webView.setWebChromeClient(client);
	}

	private void showErrorView() {
		// Error handling applies only to http and https addresses; the url field here is https.
		if (url.startsWith("http:") || url.startsWith("https:")) {
			loadFailed = true;
			webView.setVisibility(View.GONE);
			errorView.setVisibility(View.VISIBLE);
			refreshButton.setVisibility(View.VISIBLE);
			// Each error installs a new listener that replaces the previous one. Retry clears the
			// flag and hides the panel, but the web view stays hidden until progress reaches 100.
			refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadFailed = false;
					errorView.setVisibility(View.GONE);
					webView.loadUrl(url);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private class QRcodeClickListener extends DebouncedClickListener {

		@Override
		public void onSafeClick(View v) {
			if (v == imgBack) {
				onBackPressed();
			} else if (v == imgMenu) {
				if (qrBitmap == null) {
					qrBitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.bg_qrcode);
					// Cached under a fixed tag. The PNG is written in the background only if it is
					// absent, while sharing goes ahead at once with the in-memory bitmap.
					String filePath = AppConfig.rDeviceId+"share_img/"+"share_img" + "00000000" + ".png";
					if (!new File(filePath).exists()) {
						TaskExecutor.execute(new Runnable() {
							@Override
							public void run() {
								UiUtil.saveBitmap(AppConfig.rDeviceId + "share_img/",
										"share_img" + "00000000" + ".png",
										qrBitmap);
							}
						});
					}
				}
				ShareDialogHelper.showSharePopup(webView, qrBitmap);
			}
		}

	}
}
