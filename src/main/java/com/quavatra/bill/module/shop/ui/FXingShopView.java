/*
 * Embeds a pull-to-refresh shop page in a WebView, along with a panel of category chips and an
 * error panel with a retry button. The constructor inflates the layout and loads the shop home
 * page, preferring the cache when the last full load was recent. After that, the WebView clients
 * drive the UI. Progress callbacks toggle the progress bar, hide page elements and record the
 * finish time. Link taps are handed to FXingDetailActivity instead of loading in place. Load
 * errors swap the page for the error panel. The host screen wires in its own search and
 * category-toggle views through bindSearch and bindCategoryToggle.
 */
package com.quavatra.bill.module.shop.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.DnsChecker;
import com.quavatra.base.util.UiUtil;
import com.quavatra.base.view.WarpLinearLayout;
import com.quavatra.base.x6.X5WebView;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.shop.FXingDetailActivity;
import com.quavatra.bill.module.shop.ShopSearchActivity;

public class FXingShopView extends RelativeLayout implements
		SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout swipeRefreshLayout;
	private ProgressBar progressBar;
	private X5WebView webView;
	private FrameLayout categoryLayout;
	private WarpLinearLayout categoryContainer;
	private LinearLayout errorLayout;
	private Button errorRefreshButton;

	private Context context;

	private TextView titleView;

	/**
	 * categoryNames and categoryIds are parallel arrays: chip i shows categoryNames[i] and carries
	 * categoryIds[i] as its tag, so both must keep the same length and order.
	 */
	private String[] categoryNames = { "女装", "男装", "内衣", "母婴", "化妆品",
			"居家", "箱包配饰", "美食", "文体车品", "数码家电" };

	private int[] categoryIds = { 1, 9, 10, 2, 3, 4, 5, 6, 7, 8 };

	public FXingShopView(Context context) {
		super(context);

		this.context = context;

		// initViews must run before the other two steps, because both of them dereference the
		// views it looks up.
		LayoutInflater.from(context).inflate(R.layout.view_5xing_shop, this);

		initViews();
		setupCategories();
		setupListeners();
	}

	private void initViews() {

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeResources(R.color.title_bg_color);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		webView = (X5WebView) findViewById(R.id.webShop);

		categoryLayout = (FrameLayout) findViewById(R.id.layoutCategory);
		categoryContainer = (WarpLinearLayout) findViewById(R.id.layoutCategorys);
		errorLayout = (LinearLayout) findViewById(R.id.detail_webview_error);
		errorRefreshButton = (Button) findViewById(R.id.detail_error_refresh);
	}

	private void setupCategories() {
		for (int i = 0; i < categoryNames.length; i++) {
			final String categoryName = categoryNames[i];

			final TextView categoryView = new TextView(context);
			categoryView.setTag(categoryIds[i]);
			categoryView.setText(categoryName);
			categoryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			categoryView.setTextColor(getResources().getColor(
					R.color.font_color_black));
			categoryView.setPadding(UiUtil.dpToPx(15), UiUtil.dpToPx(5),
					UiUtil.dpToPx(15), UiUtil.dpToPx(5));
			categoryView.setBackgroundResource(R.drawable.bg_category);

			// Each chip is added in array order, so the panel lists categories in the order of
			// categoryNames.
			categoryContainer.addView(categoryView);

			categoryView.setOnClickListener(new DebouncedClickListener() {

				@Override
				public void onSafeClick(View v) {
					// Hides the panel first, then builds the category page address from the chip's
					// tag id and opens it in the detail activity under the f_xing_detail_url
					// extra.
					categoryLayout.setVisibility(View.GONE);
					Intent intent = new Intent(context,
							FXingDetailActivity.class);
					String url = "http://www.5xing.shop/index.php?r=index/cat&cid="
							+ categoryView.getTag().toString() + "&u=YOUR_USER_ID";
					intent.putExtra("f_xing_detail_url", url);
					context.startActivity(intent);
				}
			});
		}

		inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// The page stays hidden until onProgressChanged reaches 100 with no error flagged.
		webView.setVisibility(View.INVISIBLE);

		// The value read here is the finish time that onProgressChanged stores under the SHOP_URL
		// key, as a decimal string of milliseconds.
		String lastLoadTimeStr = AppHelper.getString(SHOP_URL);
		Long lastLoadTime = 0L;
		if (!TextUtils.isEmpty(lastLoadTimeStr)) {
			lastLoadTime = Long.parseLong(lastLoadTimeStr);
		}
		// 距离上次加载不足十分钟时，优先使用缓存。
		if (lastLoadTime + 10 * 60 * 1000 > System.currentTimeMillis()) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		webView.loadUrl(SHOP_URL); // 加载web资源
	}

	private void setupListeners() {
		swipeRefreshLayout.setOnRefreshListener(this);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				// Codes -6, -8 and -2 all replace the page with the error panel; any other code
				// leaves the view untouched.
				switch (errorCode) {
				case -6: // 无法连接主机
				case -8: // 连接超时
					showLoadError();
					break;
				case -2:
					showLoadError();
					break;
				default:
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// lastUrl stops the same link from opening the detail activity twice until
				// onWindowFocusChanged clears it.
				if (!url.equals(lastUrl)) {
					// The shop's home page address returns false, so only that page loads inside
					// this WebView.
					if (url.equals("http://www.5xing.shop/index.php?r=index/wap")) {
						return false;
					}
					lastUrl = url;
					// Clearing showProgress stops later progress callbacks from showing the bar
					// and hiding the page, until a refresh or retry sets it again.
					showProgress = false;
					Intent intent = new Intent(context,
							FXingDetailActivity.class);
					intent.putExtra("f_xing_detail_url", url);
					context.startActivity(intent);
				}
				// Returning true cancels in-place navigation for every other link, including a
				// repeat of lastUrl, which is simply ignored.
				return true;

			}

			@Deprecated
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				url = url.toLowerCase();
				if (DnsChecker.isInDnsConfig(url)) {
					return super.shouldInterceptRequest(view, url);
				} else {
					// A response with null type, encoding and stream means hosts that DnsChecker
					// rejects get no content; the check runs on the lowercased URL, and that same
					// lowercased URL is passed to super.
					return new WebResourceResponse(null, null, null);
				}
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// 在进度更新中对进度条进行操作
				if (showProgress) {
					progressBar.setProgress(newProgress);
					progressBar.setVisibility(View.VISIBLE);
					webView.setVisibility(View.INVISIBLE);
				}

				// The two hiding scripts run on every callback from 50 upward, so they can run
				// several times during one load.
				if (newProgress >= 50) {
					String css = "javascript:(function(){document.getElementsByClassName(\"main-title\")[0].style.display = 'none'})()";
					view.loadUrl(css);
					css = "javascript:(function(){document.getElementsByClassName(\"hongbao_hd\")[0].style.display = 'none'})()";
					view.loadUrl(css);
				}

				if (newProgress == 100) {
					swipeRefreshLayout.setRefreshing(false);
					// loadFailed keeps the page hidden behind the error panel even though the load
					// reports 100.
					if (!loadFailed) {
						webView.setVisibility(View.VISIBLE);
					}
					progressBar.setVisibility(View.INVISIBLE);

					String time = System.currentTimeMillis() + "";
					// This timestamp feeds the ten-minute cache check the next time this view is
					// built.
					AppHelper.putString(SHOP_URL, time);

					// Scroll control is handed to the refresh layout 200 ms after the page
					// completes.
					AppContext.postDelayed(new Runnable() {
						@Override
						public void run() {
							webView.setScrollControl(swipeRefreshLayout);
						}
					}, 200);
				}
			}
		});

		categoryLayout.setOnClickListener(new DebouncedClickListener() {

			@Override
			public void onSafeClick(View v) {
				// Tapping the panel's backdrop closes it.
				if (categoryLayout.getVisibility() == View.VISIBLE) {
					categoryLayout.setVisibility(View.GONE);
				}
			}
		});

		// The empty listener makes the chip container clickable, so taps on its gaps are consumed
		// there instead of reaching categoryLayout, which would close the panel.
		categoryContainer.setOnClickListener(new DebouncedClickListener() {

			@Override
			public void onSafeClick(View v) {

			}
		});
	}

	private String lastUrl = "";
	/**
	 * Set only by showLoadError and cleared by the retry button; onRefresh leaves it as it is.
	 */
	private boolean loadFailed = false;

	private void showLoadError() {
		loadFailed = true;
		webView.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
		errorRefreshButton.setVisibility(View.VISIBLE);
		// The retry listener is set again on each error, replacing the previous one.
		errorRefreshButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadFailed = false;
				showProgress = true;
				// Forcing LOAD_DEFAULT makes the retry ignore the cache-first mode that the
				// constructor may have chosen.
				webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
				errorLayout.setVisibility(View.GONE);
				webView.loadUrl(SHOP_URL);
			}
		});
	}

	/**
	 * Package-private flag shared by the clients: true at start, on refresh and on retry, and
	 * false once a link has been handed to the detail activity.
	 */
	boolean showProgress = true;

	private static final String SHOP_URL = "http://www.5xing.shop";

	public void bindSearch(View searchView) {

		// The view passed in must be a TextView, or this cast throws ClassCastException.
		titleView = (TextView) searchView;

		titleView.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				Intent intent = new Intent(context, ShopSearchActivity.class);
				context.startActivity(intent);
			}
		});

	}

	private InputMethodManager inputMethodManager;

	public void bindCategoryToggle(View categoryToggleView) {
		categoryToggleView.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {

				// Switches the panel between VISIBLE and GONE, so the toggle view opens and closes
				// it alternately.
				if (categoryLayout.getVisibility() == View.VISIBLE) {
					categoryLayout.setVisibility(View.GONE);
				} else {
					categoryLayout.setVisibility(View.VISIBLE);
				}

			}
		});
	}

	@Override
	public void onRefresh() {
		showProgress = true;
		// Pull-to-refresh always goes to the network by default caching; the spinner stops when
		// progress reaches 100.
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.loadUrl(SHOP_URL);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) {
			// Regaining focus, for example on return from the detail activity, clears lastUrl so
			// the same link can be opened again.
			lastUrl = "";
		}
	}

}
