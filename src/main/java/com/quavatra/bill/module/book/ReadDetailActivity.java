/*
 * Shows a novel page in an X5WebView, hides parts of the site by injecting script, pulls book and
 * chapter titles back through a JavaScript bridge, and offers a share menu. initData loads the URL
 * from the intent. The WebViewClient hands payment links to outside apps and sends one login link
 * to LoginGuard, whose outcome returns through onStatus. currentUrl is shared state: it is updated
 * on each navigation and each finished page, and it is reused by retry, share and the error check.
 * The WebView stays hidden until the first injection pass has run.
 */
package com.quavatra.bill.module.book;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URLEncoder;

import com.codec.Base64Encoder;
import com.quavatra.answer.LoginGuard;
import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.listener.StatusCallback;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.x6.X5WebView;
import com.quavatra.bill.R;
import com.quavatra.bill.sync.BillSyncManager;
import com.quavatra.common.ShareDialogHelper;
import com.umeng.analytics.MobclickAgent;

public class ReadDetailActivity extends BaseSwipeBackActivity implements
		StatusCallback {
	private Context context;

	private ImageView imgBack, imgMenu;
	private TextView tvTitle;
	private ProgressBar progressBar;

	/**
	 * Last recorded page URL, read by showLoadError, the retry button and share().
	 */
	private String currentUrl = "";
	/**
	 * Share title; the bridge replaces it with the chapter title and resets it to this default
	 * when the page gives an empty one.
	 */
	private String chapterTitle = "小说";
	private String shareText = "更多你喜欢的小说";

	// WebView 加载错误时显示的占位布局
	private LinearLayout webviewError;
	// 占位布局中的重新加载按钮
	private Button detailErrorRefresh;
	private X5WebView mWebView;
	// WebView 加载是否出错
	private boolean mLoadError = false;
	// 是否已注入脚本处理页面元素
	private boolean cssInjected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = ReadDetailActivity.this;
		super.onCreate(savedInstanceState);
		// initView must run before initData and initListener, because both use the views it finds.
		setContentView(R.layout.activity_book_detail);
		initView();
		initData();
		initListener();
	}

	private void initView() {
		// 导航栏
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgMenu = (ImageView) findViewById(R.id.imgMenu);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// WebView
		mWebView = findViewById(R.id.x5WebView);

		// 错误占位布局与重试按钮
		webviewError = (LinearLayout) findViewById(R.id.detail_webview_error);
		detailErrorRefresh = (Button) findViewById(R.id.detail_error_refresh);
	}

	private void initData() {
		MobclickAgent.onEvent(context, "open_read_detail");
		currentUrl = getIntent().getStringExtra("read_detail_url");

		mWebView.loadUrl(currentUrl);
		// 重置注入标志
		cssInjected = false;
	}

	/**
	 * The bridge name must match the window.anquanqi object called by the scripts that
	 * onProgressChanged injects.
	 */
	private void initListener() {
		// 注册供页面脚本回调的接口
		mWebView.addJavascriptInterface(new JsBridge(), "anquanqi");

		// 处理网络错误、支付与登录跳转
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view,
					int errorCode, String description, String failingUrl) {
				// 仅处理网络相关错误：-2 域名解析失败，-6 连接失败，-8 超时
				if (errorCode == -2 || errorCode == -6 || errorCode == -8) {
					showLoadError();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is recorded before any branch, so a payment URL handed off here
				// also becomes currentUrl for share and retry.
				currentUrl = url;
				// Payment URLs go to whichever app handles ACTION_VIEW; if none exists the
				// exception is only printed, and true still keeps the WebView from loading the
				// URL.
				if (url.contains("Alipay/Index") || url.contains("weixin://wap/pay")) {
					MobclickAgent.onEvent(context, "pay_open");
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					return true;
				}
				// 处理登录跳转
				if (url.equals("http://nsrl.gungunbook.com/index.php/Index/Login")
						&& LoginGuard.requireLogin(ReadDetailActivity.this, ReadDetailActivity.this)) {
					// When LoginGuard.requireLogin returns true, the login page is not loaded;
					// this activity is passed as the StatusCallback, so onStatus handles the
					// result.
					return true;
				}
				// false lets the WebView load every other URL itself.
				return false;
			}
		});

		// 处理加载进度、页面元素与标题
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// The bar is shown on every callback and is hidden again only at 100.
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(newProgress);

				// 页面元素处理前隐藏 WebView，避免闪烁
				if (!cssInjected) {
					// cssInjected is reset only in initData, so later pages in this activity are
					// no longer hidden while they load.
					mWebView.setVisibility(View.GONE);
				}

				// 移除广告和其他不需要的元素
				if (newProgress >= 50) {
					// From 50% on, every progress callback reruns all eight scripts. Each script
					// touches only the first element of its class; if that element is absent, the
					// script throws inside the page and nothing changes.
					view.loadUrl("javascript:(function(){document.getElementsByClassName(\"read-top\")[0].remove()})()");
					view.loadUrl("javascript:(function(){document.getElementsByClassName(\"back-head\")[0].style.display = 'none'})()");
					view.loadUrl("javascript:(function(){document.getElementsByClassName(\"row pl row-border\")[0].style.display = 'none'})()");
					view.loadUrl("javascript:(function(){document.getElementsByClassName(\"recommend-link\")[0].remove()})()");
					view.loadUrl("javascript:(function(){document.getElementsByClassName(\"toDownApp\")[0].remove()})()");
					view.loadUrl("javascript:(function(){document.getElementsByClassName(\"praise\")[0].remove()})()");
					view.loadUrl("javascript:(function(){document.getElementsByClassName(\"read-rec\")[0].remove()})()");
					view.loadUrl("javascript:(function(){document.getElementsByClassName(\"advertisement\")[0].remove()})()");
					// The WebView is now no longer hidden, but it becomes visible only at 100 and
					// only when no error is flagged.
					cssInjected = true;
				}

				// 加载完成
				if (newProgress == 100) {
					String url = view.getUrl();
					// 提取书名
					if (url.contains("/Book/Index/id/")) {
						// These three loads share a page-global variable: the first declares it,
						// the second fills it from the first all-books element, and the third
						// passes it to getTitle. Their order must stay as it is.
						view.loadUrl("javascript:var content = '';");
						view.loadUrl("javascript:(function(){var tags=document.getElementsByClassName(\"all-books\")[0];content=tags.innerHTML;})()");
						view.loadUrl("javascript:window.anquanqi.getTitle(content);");
					}
					// 提取章节标题
					else if (url.contains("Book/chapter/")) {
						// Same three-step pattern; the bridge stores the chapter title that
						// share() uses.
						view.loadUrl("javascript:var title = '';");
						view.loadUrl("javascript:(function(){var titleTags=document.getElementsByClassName(\"read-title\")[0];title=titleTags.innerHTML;})()");
						view.loadUrl("javascript:window.anquanqi.getChapterTitle(title);");
					}
					// 仅在未出错时显示 WebView
					if (!mLoadError) {
						mWebView.setVisibility(View.VISIBLE);
						// Takes the final URL after redirects, so share and retry use the page
						// actually shown.
						currentUrl = view.getUrl();
					}
					progressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (title.contains("滚滚小说")) {
					// The site name is removed before the title is cut at a separator.
					title = title.replaceAll("滚滚小说", "");
				}
				// Keeps the text before whichever separator comes first; for "Chapter
				// 1_Book-Site", "_" is at 9 and "-" at 14, which gives "Chapter 1".
				if (title.contains("-") && title.contains("_")) {
					if (title.indexOf("-") > title.indexOf("_")) {
						tvTitle.setText(title.substring(0, title.indexOf("_")));
					} else {
						tvTitle.setText(title.substring(0, title.indexOf("-")));
					}
				} else if (title.contains("-")) {
					tvTitle.setText(title.substring(0, title.indexOf("-")));
				} else if (title.contains("--")) {
					tvTitle.setText(title.substring(0, title.indexOf("--")));
				} else if (title.contains("_")) {
					tvTitle.setText(title.substring(0, title.indexOf("_")));
				} else {
					// With no separator, the whole cleaned title is shown.
					tvTitle.setText(title);
				}
			}
		});

		imgBack.setOnClickListener(navClickListener);
		imgMenu.setOnClickListener(navClickListener);
	}

	/**
	 * One instance serves both toolbar buttons; onSafeClick tells them apart by view identity.
	 */
	private NavClickListener navClickListener = new NavClickListener();

	private class NavClickListener extends DebouncedClickListener {
		@Override
		public void onSafeClick(View v) {
			if (v == imgBack) {
				onBackPressed();
			} else if (v == imgMenu) {
				share();
			}
		}
	}

	// 显示加载错误占位页
	private void showLoadError() {
		// Only http and https pages get the placeholder; for other schemes the WebView is left as
		// it is.
		if (currentUrl.startsWith("http:") || currentUrl.startsWith("https:")) {
			mLoadError = true;
			mWebView.setVisibility(View.GONE);
			webviewError.setVisibility(View.VISIBLE);
			detailErrorRefresh.setVisibility(View.VISIBLE);
			// The listener is replaced each time an error shows. Clearing mLoadError lets
			// onProgressChanged make the reloaded page visible at 100.
			detailErrorRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mLoadError = false;
					webviewError.setVisibility(View.GONE);
					mWebView.loadUrl(currentUrl);
				}
			});
		}
	}

	private void share() {
		String img = "http://p19.qhimg.com/t0183a739295246e337.png";

		// Shares the last recorded page and chapter title, so the result depends on what
		// currentUrl and the bridge have set so far.
		ShareDialogHelper.showShareDialogWithUrls(imgMenu, null, currentUrl, chapterTitle,
				shareText, img);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause for session analytics.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * The WebView calls these methods off the main thread, so each one posts its view or field
	 * update through runOnUiThread.
	 */
	public class JsBridge {
		@JavascriptInterface
		public void getTitle(final String title) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!TextUtils.isEmpty(title)) {
						tvTitle.setText(title);
					} else {
						// Fallback title when the book page gives no content.
						tvTitle.setText("图书详情");
					}
				}
			});
		}

		@JavascriptInterface
		public void getChapterTitle(final String title) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!TextUtils.isEmpty(title)) {
						chapterTitle = title;
					} else {
						chapterTitle = "小说";
					}
				}
			});
		}
	}

	@Override
	public void onStatus(String flag, int code) {
		// Only code 0 is handled. It builds a signed entry URL and opens BookActivity with it; any
		// failure while building falls back to the base site URL.
		if (code == 0) {
			Intent book = new Intent(this, BookActivity.class);
			String url = "";
			String loginStatus = AppHelper.getString("LOGIN_STATUS");
			String json = "";
			// Any LOGIN_STATUS other than "qq" reads the other stored login result.
			if ("qq".equals(loginStatus)) {
				json = AppHelper.getString("qq_json_result");
			} else {
				json = AppHelper.getString("weixin_json_result");
			}
			if (!TextUtils.isEmpty(json)) {
				try {
					String appkey = "YOUR_APP_KEY";
					String appSecret = "YOUR_APP_SECRET";
					String redirect = "http://nsrl.gungunbook.com";
					// Unix time in seconds.
					String timestamp = System.currentTimeMillis() / 1000 + "";
					String uid = BillSyncManager.getInstance().getOpenId();
					String param = "appKey=" + appkey + "&redirect=" + redirect + "&timestamp=" + timestamp + "&uid="
							+ uid;
					String sign = param;
					// The MD5 covers the query plus the appSecret pair, but only the query itself
					// and the hash are placed in the URL.
					String md5 = AppHelper.md5(param + "&appSecret=" + appSecret);
					byte[] b = json.getBytes("utf-8");
					String userinfo = Base64Encoder.encode(b);

					StringBuffer sb = new StringBuffer("http://user.gungunbook.com/index.php/Channel2/NsrlConnect?");
					sb.append(sign);
					sb.append("&sign=" + md5);
					// The login JSON is UTF-8 bytes, Base64 encoded, then URL encoded so the
					// characters + / = survive in the query.
					sb.append("&userinfo=" + URLEncoder.encode(userinfo, "utf-8"));
					url = sb.toString();
				} catch (Exception e) {
					e.printStackTrace();
					url = "http://nsrl.gungunbook.com";
				}
			} else {
				url = "http://nsrl.gungunbook.com";
			}
			book.putExtra("url", url);
			startActivity(book);
			// Finishing means back from BookActivity does not return to this page.
			finish();
		}

	}

}
