/*
 * Shows shop search results in an X5WebView, loaded from the "search_detail_url" extra that
 * ShopSearchActivity fills with its search URL. Only links beginning with the search-results
 * prefix stay in this WebView. Every other link opens a new FXingDetailActivity, which handles
 * product pages and store-app routing. Host-lookup, connection and timeout errors replace the
 * WebView with an error layout whose refresh button reloads detailUrl. The chrome client keeps the
 * page hidden until loading completes, hides the "main-title" element and trims the page title
 * into the toolbar.
 */
package com.quavatra.bill.module.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.UiUtil;
import com.quavatra.base.x6.X5WebView;
import com.quavatra.bill.R;
import com.umeng.analytics.MobclickAgent;

/**
 * SearchDetailActivity — displays shop search results inside a WebView.
 */
public class SearchDetailActivity extends BaseSwipeBackActivity {

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    /** Script that hides the page's "main-title" element. */
    private static final String HIDE_MAIN_TITLE_CSS =
            "javascript:(function(){document.getElementsByClassName(\"main-title\")[0].style.display = 'none'})()";

    // -------------------------------------------------------------------------
    // Views
    // -------------------------------------------------------------------------

    private Context     context;
    private ImageView   backButton;
    private TextView    titleView;
    private ProgressBar progressBar;
    private X5WebView   webView;
    private LinearLayout errorLayout;
    private Button       refreshButton;

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    private String detailUrl    = "";
    /**
     * This class never reassigns it, so showErrorPage's check of it always passes and only
     * detailUrl's scheme decides.
     */
    private boolean inAppPage   = true;
    /**
     * True while the error layout is shown, so that completed progress does not reveal the WebView
     * behind it. The refresh button clears it.
     */
    private boolean errorShown  = false;

    /**
     * Handles only the back button, dispatched by view identity in onSafeClick.
     */
    private ToolbarClickListener clickListener = new ToolbarClickListener();

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_5xing_shop);

        // Views must be found before initData reads webView's layout params and loads the URL.
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        backButton    = findViewById(R.id.imgBack);
        titleView     = findViewById(R.id.tvTitle);
        progressBar   = findViewById(R.id.progressBar);
        webView       = findViewById(R.id.webShop);
        errorLayout   = findViewById(R.id.detail_webview_error);
        refreshButton = findViewById(R.id.detail_error_refresh);
    }

    private void initData() {
        MobclickAgent.onEvent(context, "shopping_search_detail");

        // The key matches the one ShopSearchActivity writes. detailUrl is not updated afterwards,
        // so a refresh always reloads the original search.
        detailUrl = getIntent().getStringExtra("search_detail_url");

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        // A search URL such as "...r=index/search&kw=x" contains no "id=", so it gets the 25dp
        // margin.
        if (!TextUtils.isEmpty(detailUrl) && detailUrl.contains("id=") && !detailUrl.contains("cid=")) {
            params.topMargin = UiUtil.dpToPx(55.0F);
        } else {
            params.topMargin = UiUtil.dpToPx(25.0F);
        }

        webView.loadUrl(detailUrl);
    }

    private void initListeners() {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // Uses the errorCode form of the callback. Only DNS failure, connection failure
                // and timeout show the error page; other codes leave whatever the WebView renders.
                if (errorCode == ERROR_HOST_LOOKUP       // -2
                        || errorCode == ERROR_CONNECT    // -6
                        || errorCode == ERROR_TIMEOUT) { // -8
                    showErrorPage();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Search results should open in a new FXingDetailActivity;
                // only the specific search URL pattern stays in this WebView.
                if (url.startsWith("http://www.5xing.shop/index.php?r=index/search")) {
                    // Only a URL with exactly this prefix stays here. The same address over https,
                    // or any other page, fails the prefix test and goes to FXingDetailActivity.
                    return false;
                }

                // The URL is passed under the key FXingDetailActivity reads. Returning true keeps
                // this WebView on the results page instead of loading the link.
                Intent intent = new Intent(context, FXingDetailActivity.class);
                intent.putExtra("f_xing_detail_url", url);
                context.startActivity(intent);
                return true;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                                  String host, String realm) {
                // Answers HTTP auth with credentials the WebView has already stored for the host,
                // without prompting.
                handler.useHttpAuthUsernamePassword();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Each tick shows the bar and hides the WebView, so the page appears only when a
                // tick reports 100.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                webView.setVisibility(View.GONE);

                if (newProgress >= 50) {
                    // Runs on every tick at or above 50, so it can run several times during one
                    // load.
                    view.loadUrl(HIDE_MAIN_TITLE_CSS);
                }

                // At 100 the page is shown unless the error layout is up. The bar becomes GONE and
                // frees its space.
                if (newProgress == 100) {
                    if (!errorShown) {
                        webView.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                // Cut the page title at the first "-" or "_" separator.
                if (title.contains("-") && title.contains("_")) {
                    // When both separators appear, the title is cut at whichever comes first.
                    // "Bags_Shop-X" gives "Bags".
                    if (title.indexOf("-") > title.indexOf("_")) {
                        titleView.setText(title.substring(0, title.indexOf("_")));
                    } else {
                        titleView.setText(title.substring(0, title.indexOf("-")));
                    }
                } else if (title.contains("-")) {
                    titleView.setText(title.substring(0, title.indexOf("-")));
                } else if (title.contains("--")) {
                    titleView.setText(title.substring(0, title.indexOf("--")));
                } else if (title.contains("_")) {
                    titleView.setText(title.substring(0, title.indexOf("_")));
                } else {
                    titleView.setText(title);
                }
            }
        });

        backButton.setOnClickListener(clickListener);
    }

    private void showErrorPage() {
        // Nothing is shown when detailUrl is not http(s), which includes a null URL.
        if (!detailUrl.startsWith("http:") && !detailUrl.startsWith("https:")) {
            return;
        }
        if (!inAppPage) {
            return;
        }
        errorShown = true;
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.VISIBLE);
        // The listener is set again on each error. Its click clears errorShown, hides the error
        // layout and reloads detailUrl; the WebView returns when progress hits 100.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorShown = false;
                errorLayout.setVisibility(View.GONE);
                webView.loadUrl(detailUrl);
            }
        });
    }

    // -------------------------------------------------------------------------
    // Lifecycle hooks
    // -------------------------------------------------------------------------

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

    // -------------------------------------------------------------------------
    // WebView back-stack
    // -------------------------------------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back walks the WebView history first; only when no history is left is the key
            // handled normally.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return false;
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    // -------------------------------------------------------------------------
    // Click handling
    // -------------------------------------------------------------------------

    private class ToolbarClickListener extends DebouncedClickListener {
        @Override
        public void onSafeClick(View v) {
            if (v == backButton) {
                onBackPressed();
            }
        }
    }
}
