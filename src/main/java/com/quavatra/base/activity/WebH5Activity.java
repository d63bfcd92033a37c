/*
 * Shows a web page in an X5WebView, taking the address and title from the launching intent and
 * closing at once when no address is given. onCreate finds the views, tags the user agent, starts
 * loading and binds the back button. loadPage installs a chrome client and a view client. The
 * chrome client drives the progress bar and hides the page header and footer by script. The view
 * client hands payment links to external apps and swaps in an error panel on network failures.
 * While a page loads the web view is kept one pixel tall, and it is stretched to full height only
 * 600 ms after loading finishes. At 100% progress the body HTML is sent back through the local_obj
 * bridge and reduced to plain text in pageContent.
 */
package com.quavatra.base.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.R;
import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.x6.X5WebView;
import com.umeng.analytics.MobclickAgent;

/**
 * 网页
 */
public class WebH5Activity extends BaseSwipeBackActivity {

    private X5WebView webView;
    private TextView titleView;
    private ImageView backButton;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private Button retryButton;

    /**
     * Whitespace-free text of the last fully loaded page, written by JsBridge.showSource; it
     * starts empty, so it is never null.
     */
    private String pageContent = "";//网页内容
    private String url;
	private String title;

	private ImageView menuButton;
	private TextView rightView;
	/**
	 * One debounced listener shared by the back and menu icons; only the back icon triggers an
	 * action.
	 */
	private BackClickListener backClickListener = new BackClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("url");
        // The return matters: without it, setContentView and every view lookup would still run on
        // an activity that is already finishing.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
		title = getIntent().getStringExtra("title");

        setContentView(R.layout.activity_h5);

        // initViews must come first, because setupView reads the view fields and starts the first
        // load.
        initViews();
        setupView();
		bindClickListeners();
    }

    private void initViews() {
        webView = findViewById(R.id.x5StarsDetailwebView);
        titleView = findViewById(R.id.tvTitle);
        backButton = findViewById(R.id.imgBack);
        rightView = findViewById(R.id.right);
        // The right-hand text and the menu icon stay hidden; the menu icon still receives
        // backClickListener, which ignores it.
        rightView.setVisibility(View.GONE);
        menuButton = findViewById(R.id.imgMenu);
		menuButton.setVisibility(View.GONE);
        progressBar = findViewById(R.id.progressBar);
        errorLayout = findViewById(R.id.detail_webview_error);
        retryButton = findViewById(R.id.detail_error_refresh);
    }

    private void setupView() {
        backButton.setVisibility(View.VISIBLE);
		titleView.setText(title);

        //修改user-agent
        String ua = webView.getSettings().getUserAgentString();
        // The tag is appended to the platform user agent, e.g. "Mozilla/5.0 … Mobile" becomes
        // "Mozilla/5.0 … Mobile quavatra"; an empty agent becomes just "quavatra".
        if (!TextUtils.isEmpty(ua))
            ua = ua + " quavatra";
        else
            ua = "quavatra";
        webView.getSettings().setUserAgentString(ua);

        // Returning true consumes every long press, so the WebView never starts its own long-press
        // handling such as text selection.
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        loadPage();
    }

	protected void hideHeaderFooter() {
		// Each script hides only the first element with the class header or footer. It runs on
		// every progress update, so elements that appear later are also caught. When no such
		// element exists, the script fails inside the page and nothing changes.
		webView.loadUrl("javascript:(function(){"
			+ "document.getElementsByClassName(\"header\")[0].style.display = 'none'"
			+ "})()");
		webView.loadUrl("javascript:(function(){"
			+ "document.getElementsByClassName(\"footer\")[0].style.display = 'none'"
			+ "})()");
	}

	private void bindClickListeners() {
		backButton.setOnClickListener(backClickListener);
		menuButton.setOnClickListener(backClickListener);
	}

	private void loadPage() {
        webView.setVisibility(View.VISIBLE);
        // The view is shrunk to one pixel below the top bar while loading, hiding the
        // half-rendered page; onPageFinished restores full height.
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lp1.addRule(RelativeLayout.BELOW, R.id.layoutTop);
        webView.setLayoutParams(lp1);

        errorLayout.setVisibility(View.GONE);

        // Cached resources are used even when stale, and the network is used only on a cache miss.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.loadUrl(url);
        // Each call, including retries from showError, installs new clients and registers the
        // bridge again.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
				hideHeaderFooter();
                // The three scripts must run in this order: declare the global content, copy
                // document.body.innerHTML into it, then hand it to the bridge.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                    view.loadUrl("javascript:var content = '';");
                    view.loadUrl("javascript:(function(){var classobj= new Array();" +
                        "var classint=0;var tags=document.body;" +

                        "content=tags.innerHTML;" +
                        "})()");
                    view.loadUrl("javascript:window.local_obj.showSource(content);");
                }
            }
        });
        webView.setWebViewClient(new PageWebViewClient());
        // The name must match the window.local_obj reference in the script sent at 100% progress.
        webView.addJavascriptInterface(new JsBridge(), "local_obj");
    }

    /**
     * Receives page HTML from JavaScript; the WebView calls these methods on its own bridge thread
     * rather than the UI thread.
     */
    final class JsBridge {
        @JavascriptInterface
        public void showSource(String html) {
            // Strips tags, trims, then removes all whitespace, e.g. "<p>Hi there</p>\n" becomes
            // "Hi there\n", then "Hi there", then "Hithere".
            String noHTMLString = html.replaceAll("</?[^<]+>", "");
            String _outstr = noHTMLString.trim();
            pageContent = _outstr.replaceAll("\\s*|\t", "");
            //过滤掉网页中的这串js
            pageContent = pageContent.replace("varwrite_sceen_time=(+newDate());", "");
        }
    }

    private class PageWebViewClient extends WebViewClient {

        /**
         * The request-based overload only delegates to the base class; the payment handling lives
         * in the String overload below.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * Calls through to the base class, so the framework's default handling of certificate
         * errors applies.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Alipay and WeChat Pay links are opened with ACTION_VIEW in an external app.
            // Returning true stops the WebView from loading them itself. If no app can open the
            // link, startActivity throws and a "支付失败" toast shows the message.
            if (url.startsWith("https://mclient.alipay.com/h") || url.startsWith("alipays://")) {
                //跳转支付宝支付
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    ToastUtil.showShortToast("支付失败：" + e.getMessage());
                }
                return true;
            } else if (url.contains("weixin://wap/pay")) {
                //跳转微信支付
                try {
                    hideLoading();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    ToastUtil.showShortToast("支付失败：" + e.getMessage());
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(webView, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The page is stretched back to full height 600 ms after it finishes, giving the
            // header and footer scripts time to take effect.
            BaseApplication.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    lp.addRule(RelativeLayout.BELOW, R.id.layoutTop);
                    webView.setLayoutParams(lp);
                }
            }, 600);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Pages starting with that one fixed address skip both the base call and the one-pixel
            // shrink, keeping the current height.
            if (url.startsWith("http://a.appvendor.example/lucky.htm"))
                return;
            super.onPageStarted(view, url, favicon);
            // Every page start, including links followed inside the page, hides the view again
            // until onPageFinished.
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            lp1.addRule(RelativeLayout.BELOW, R.id.layoutTop);
            webView.setLayoutParams(lp1);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // These codes are WebViewClient.ERROR_HOST_LOOKUP, ERROR_CONNECT and ERROR_TIMEOUT;
            // any other error leaves the page on screen.
            if (errorCode == -2 || errorCode == -6 || errorCode == -8) {
                showError();
            }
        }
    }

    private void showError() {
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);

        retryButton.setVisibility(View.VISIBLE);
        // Retry reloads the address from the intent, not the page that failed, and each error
        // replaces the previous listener.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPage();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause below so Umeng analytics can track this screen's
        // session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through WebView history, except on one fixed page, where it
        // falls through to the default handling and leaves the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            if (!webView.getUrl().equals("https://fuli.bianxianmao.com/product/mall/AINDEX/index.html")) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

	private class BackClickListener extends DebouncedClickListener {

		@Override
		public void onSafeClick(View v) {
			// Clicks on the menu icon reach this listener but are dropped here.
			if (v == backButton)
				onBackPressed();
		}

	}
}
