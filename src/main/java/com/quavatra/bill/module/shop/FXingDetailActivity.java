/*
 * Shows a shop product page in an X5WebView, loading the URL from the "f_xing_detail_url" extra
 * and deciding where each later link goes. If the app whose package the client checks is
 * installed, shop index pages stay in the WebView. Some store links are rewritten to that app's
 * custom scheme and launched with a browsable VIEW intent, and other web links are refused by
 * reloading the current page. If the app is absent, links load normally and detailUrl follows
 * them. detailUrl, inAppPage and errorShown are shared by the clients, the error page and sharing:
 * detailUrl is what a retry reloads and what the menu button shares.
 */
package com.quavatra.bill.module.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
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
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.UiUtil;
import com.quavatra.base.x6.X5WebView;
import com.quavatra.bill.R;
import com.quavatra.common.ShareDialogHelper;
import com.umeng.analytics.MobclickAgent;

public class FXingDetailActivity extends BaseSwipeBackActivity {

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    private static final String DEFAULT_TITLE      = "精品购物";
    /**
     * Relative path that shareDetail appends to AppConfig.deviceId to build the share icon
     * location.
     */
    private static final String SHARE_ICON_PATH    = "icon_img/anquanqi_icon_img.png";
    /**
     * Prefix length kept when promoSuffix is cut. The cut happens only above 100 characters, so 99
     * is the kept length, not the threshold.
     */
    private static final int    TITLE_MAX_LENGTH   = 99;

    // -------------------------------------------------------------------------
    // Views
    // -------------------------------------------------------------------------

    private Context     context;
    private ImageView   backButton;
    private ImageView   menuButton;
    private TextView    titleView;
    private ProgressBar progressBar;
    private X5WebView   webView;
    private LinearLayout errorLayout;
    private Button       refreshButton;

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    private String detailUrl      = "";
    /**
     * Text placed before the app name in the share description. shareDetail may shorten it in
     * place, so a shortened value stays for later shares.
     */
    private String promoSuffix    = "更多优惠商品，就在";

    /**
     * Reset to true on every intercepted link. It is set false only when, with the app absent, an
     * http(s) link is followed; while it is false, showErrorPage does nothing.
     */
    private boolean inAppPage  = true;
    /**
     * True while the error layout is up, so that reaching 100% progress does not reveal the
     * WebView behind it. The refresh button clears it.
     */
    private boolean errorShown = false;

    private InputMethodManager inputMethodManager;
    /**
     * One instance serves both the back and the menu button; onSafeClick tells them apart by
     * comparing view identity.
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

        // initViews must run first, because initData reads webView's layout params and
        // initListeners attaches to the found views.
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        backButton    = findViewById(R.id.imgBack);
        menuButton    = findViewById(R.id.imgMenu);
        titleView     = findViewById(R.id.tvTitle);
        progressBar   = findViewById(R.id.progressBar);
        webView       = findViewById(R.id.webShop);
        errorLayout   = findViewById(R.id.detail_webview_error);
        refreshButton = findViewById(R.id.detail_error_refresh);
    }

    private void initData() {
        MobclickAgent.onEvent(context, "shopping_open_detail");
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Becomes null if the extra is absent; the margin check below tolerates that through
        // TextUtils.isEmpty.
        detailUrl = getIntent().getStringExtra("f_xing_detail_url");

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        // "cid=" also contains "id=", hence the second test. For example, "...?id=12" gets a 55dp
        // top margin, while "...?cid=3&id=12" and an empty URL get 25dp.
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
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Every resource error is passed on; showErrorPage decides, from detailUrl's
                // scheme and inAppPage, whether anything is shown.
                showErrorPage();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                inAppPage = true;
                System.out.println("url = " + url);

                // If Taobao is installed, route taobao/tmall links to the native app
                if (AppHelper.isAppInstalled(FXingDetailActivity.this, "com.taobao.taobao")) {
                    // Returning false lets the WebView load the shop index page itself. Recording
                    // it as detailUrl makes later reloads, retries and shares use it.
                    if (url.contains("5xing.shop/index.php")) {
                        detailUrl = url;
                        return false;
                    }

                    String scheme = null;
                    boolean reloadDetail = false;

                    if (url.contains("uland.taobao.com") && (url.startsWith("http:") || url.startsWith("https:"))) {
                        scheme = "taobao:" + url.substring(url.indexOf("//"), url.length());
                        reloadDetail = true;
                    } else if (url.contains("click.taobao.com") && (url.startsWith("http:") || url.startsWith("https:"))) {
                        scheme = "taobao:" + url.substring(url.indexOf("//"), url.length());
                    } else if (url.contains("detail.m.tmall.com")) {
                        scheme = "taobao:" + url.substring(url.indexOf("//"), url.length());
                    } else if (!url.startsWith("http:") && !url.startsWith("https:")) {
                        try {
                            MobclickAgent.onEvent(context, "shopping_open_coupons");
                            scheme = url;
                            Intent intent = createBrowsableViewIntent(scheme);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        webView.loadUrl(detailUrl);
                        return true;
                    }

                    // A rewritten link opens outside the WebView. Returning true stops the WebView
                    // from loading the original address.
                    if (scheme != null) {
                        MobclickAgent.onEvent(context, "shopping_open_coupons");
                        Intent intent = createBrowsableViewIntent(scheme);
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                        if (reloadDetail) {
                            webView.loadUrl(detailUrl);
                        }
                        return true;
                    }

                    // Any other web link stays on the current detail page
                    webView.loadUrl(detailUrl);
                    // Reached only for http(s) links not matched above. The reload keeps the user
                    // on the current detail page.
                    return true;
                }

                // App absent: following a web link clears inAppPage, which later stops
                // showErrorPage from acting. Custom-scheme links leave it true.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    inAppPage = false;
                }
                detailUrl = url;
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                                  String host, String realm) {
                // Answers HTTP auth with credentials the WebView has already stored for the host,
                // without showing a prompt.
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

                // Each progress tick shows the bar and hides the WebView, so the page stays hidden
                // until a tick reports 100.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                webView.setVisibility(View.GONE);

                // The two scripts run on every tick at or above 50, so they can run several times
                // during one load.
                if (newProgress >= 50) {
                    // Hide the page's "main-title" and "hongbao_hd" elements
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"main-title\")[0].style.display = 'none'})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"hongbao_hd\")[0].style.display = 'none'})()");
                }

                // At 100 the page is shown unless an error layout is up. The bar becomes
                // INVISIBLE, which keeps its space in the layout.
                if (newProgress == 100) {
                    if (!errorShown) {
                        webView.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                // Cut the page title at the first "-" or "_" separator
                if (title.contains("-") && title.contains("_")) {
                    // When both separators are present, the title is cut at whichever comes first.
                    // "Shoe-Shop_X" and "Shoe_Shop-X" both give "Shoe".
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
        menuButton.setOnClickListener(clickListener);
    }

    /**
     * Builds an implicit VIEW intent limited to BROWSABLE activities. Component and selector are
     * cleared, so resolution depends only on the URI and that category.
     */
    private static Intent createBrowsableViewIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }

    private void showErrorPage() {
        // The error page is shown only when detailUrl is http(s) and inAppPage is true; otherwise
        // the failure is ignored.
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
        // The refresh listener is set again on each error. Its click clears errorShown, hides the
        // error layout and reloads detailUrl; the WebView reappears when progress reaches 100.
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
    // Share
    // -------------------------------------------------------------------------

    private void shareDetail() {
        // A 120-character suffix is cut to its first 99 characters, while one of exactly 100 is
        // kept whole.
        if (!TextUtils.isEmpty(promoSuffix) && promoSuffix.length() > 100) {
            promoSuffix = promoSuffix.substring(0, TITLE_MAX_LENGTH);
        }
        String iconUrl = AppConfig.deviceId + SHARE_ICON_PATH;
        // Sends webView, detailUrl, DEFAULT_TITLE, the promo text followed by the app name, and
        // the icon URL to the share dialog.
        ShareDialogHelper.showShareDialogWithUrls(webView, null, detailUrl, DEFAULT_TITLE,
                promoSuffix + getResources().getString(R.string.app_name), iconUrl);
    }

    // -------------------------------------------------------------------------
    // Lifecycle hooks
    // -------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with MobclickAgent.onPause below to time this screen's session.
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
            // Back first steps through the WebView's history. Only when no history is left is the
            // key passed to the activity's normal handling.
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
            } else if (v == menuButton) {
                shareDetail();
            }
        }
    }
}
