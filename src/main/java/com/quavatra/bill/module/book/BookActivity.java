/*
 * Hosts a reading home page in a web view and sends most link taps to other screens instead of
 * loading them here. onCreate reads an optional "url" extra, then calls initViews,
 * setupTitleAndAgent and bindListeners in that order, because each later step uses views that
 * initViews finds. setupTitleAndAgent ends by calling loadPage. loadPage picks a cache mode from a
 * load time stored per URL and installs the two clients. Those clients shrink the web view to one
 * pixel while a page loads, restore full height shortly after it finishes, and route navigations
 * to BookLoginActivity, ReadDetailActivity or BookDetailActivity. Connection errors replace the
 * page with an error layout whose refresh button reloads the starting address.
 */
package com.quavatra.bill.module.book;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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

import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.x6.X5WebView;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 阅读主页
 */
public class BookActivity extends BaseSwipeBackActivity {

    /**
     * Set in onCreate before super, so the inner client classes can start activities from it.
     */
    private Context context;// 上下文
    /**
     * Request code passed to startActivityForResult when a link opens BookDetailActivity.
     */
    public static int BOOK_DETAIL_REQUEST_CODE = 1001;//结果

    private ImageView backImage;// 返回
    private LinearLayout errorLayout;// 错误布局
    private Button refreshButton;// 刷新
    private TextView titleView;// 标题
    private ProgressBar progressBar;// 进度
    private X5WebView webView;// webview
    /**
     * Starting address. It is replaced by the intent extra when one is given, and it is also the
     * key under which loadPage stores the last full load time.
     */
    private String url = "http://read.doukouxiaoshuo.com/home";// 默认地址
    private String cachedUrl = "";// 缓存地址
    private boolean errorShown = false;// 是否发生错误
    /**
     * Set to false whenever a navigation hands off to another screen, and set back to true by the
     * refresh button.
     */
    private boolean autoLoad = true;// 页面回退重载

    // 监听者
    private BackClickListener backClickListener = new BackClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        context = this;
        super.onCreate(savedInstanceState);

        // getStringExtra gives null when the extra is absent; TextUtils.isEmpty treats null and ""
        // alike, so both fall back to the default address.
        url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            url = "http://read.doukouxiaoshuo.com/home";
        }
        // The layout must be set before initViews, because findViewById only finds views in the
        // content view.
        setContentView(R.layout.activity_web_detail);
        initViews();
        setupTitleAndAgent();
        bindListeners();
        MobclickAgent.onEvent(this, "book_main");

    }

    /**
     * 初始化变量
     */
    private void initViews() {
        webView = (X5WebView) findViewById(R.id.x5StarsDetailwebView);

        titleView = (TextView) findViewById(R.id.tvTitle);
        backImage = (ImageView) findViewById(R.id.imgBack);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorLayout = (LinearLayout) findViewById(R.id.detail_webview_error);
        refreshButton = (Button) findViewById(R.id.detail_error_refresh);

    }

    /**
     * Sets the fixed title and the user agent, blocks long presses, and only then loads the page,
     * so the first request already carries the changed agent.
     */
    private void setupTitleAndAgent() {
        backImage.setVisibility(View.VISIBLE);
        // 设置标题
        titleView.setText("阅读吧");
        // 设置UA
        String userAgent = webView.getSettings().getUserAgentString();
        // Appends a marker token to the existing agent string, separated by a space. If the
        // platform gives an empty agent, the token alone becomes the agent.
        if (!TextUtils.isEmpty(userAgent)) {
            userAgent = userAgent + " quavatra";
        } else {
            userAgent = "quavatra";
        }
        webView.getSettings().setUserAgentString(userAgent);
        // 禁止长按
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so the web view's own long-press
                // handling never runs.
                return true;
            }
        });
        loadPage();
    }


    /**
     * 绑定监听事件
     */
    private void bindListeners() {
        backImage.setOnClickListener(backClickListener);
    }

    /**
     * 加载页面地址
     */
    private void loadPage() {
        webView.setVisibility(View.VISIBLE);
        // A height of 1 keeps the web view laid out below the top bar but nearly invisible until
        // onPageFinished restores full height.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.layoutTop);
        webView.setLayoutParams(layoutParams);

        errorLayout.setVisibility(View.GONE);


        // 检查更新时间，十分钟内优先使用缓存
        String newCache = AppHelper.getString(url);
        // Despite its name, this holds the millisecond time of the last full load of url, or 0
        // when none was stored.
        long DAYS = 0;
        if (!TextUtils.isEmpty(newCache)) {
            DAYS = Long.parseLong(newCache);
        }
        // Worked example: a stored time of 1,000,000 ms plus the 600,000 ms window gives
        // cache-first loading while the clock reads below 1,600,000. A stored 0 never qualifies.
        // Nothing here resets the mode once it is set.
        if (DAYS + 1000 * 60 * 10 > System.currentTimeMillis()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);

                if (progress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                    //js回调获取到的网页源码，字符串类型
                    view.loadUrl("javascript:var content = '';");
                    //js回调，获取页面源码
                    view.loadUrl("javascript:(function(){var classobj= new Array();" +
                            "var classint=0;var tags=document.body;" +
                            "content=tags.innerHTML;" +
                            "})()");
                    view.loadUrl("javascript:window.local_obj.showSource(content);");
                    // The time is always stored under the starting address, whatever page the view
                    // is showing now.
                    AppHelper.putString(url, "" + System.currentTimeMillis());
                }
            }

        });


        webView.setWebViewClient(new BookWebViewClient());
    }


    /**
     * Decides which navigations stay in this web view; every branch that returns true has already
     * opened another screen.
     */
    private class BookWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links containing this host open BookLoginActivity instead of loading.
            if (url.contains("sj.qq.com")) {
                Intent intent = new Intent(context, BookLoginActivity.class);
                context.startActivity(intent);
                return true;
            }

            // Ranking, category and monthly list pages, plus one exact link, are the only targets
            // that load in place.
            if (url.contains("/ranking?") || url.contains("/category?") || url.contains("/monthly?")
                    || url.contains("m.zhuishushenqi.com/?pageSource=1")) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            // Book links without an exposure parameter open ReadDetailActivity.
            if (url.contains("/book/") && (!url.contains("exposure="))) {
                //是图书详情 书架页面，跳转到阅读页面
                autoLoad = false;
                Intent intent = new Intent(context, ReadDetailActivity.class);
                intent.putExtra("read_detail_url", url);
                context.startActivity(intent);
                return true;
            }

            // Every remaining link opens BookDetailActivity for a result, using
            // BOOK_DETAIL_REQUEST_CODE.
            autoLoad = false;
            Intent intent = new Intent(context, BookDetailActivity.class);
            intent.putExtra("book_detail_url", url);
            ((Activity) context).startActivityForResult(intent, BOOK_DETAIL_REQUEST_CODE);
            return true;


        }

        @Override
        public void onPageFinished(WebView webview, String url) {
            super.onPageFinished(webview, url);
            // After 600 ms on the app's shared poster, the view goes back to full height below the
            // top bar. This undoes the one-pixel height set in onPageStarted.
            AppContext.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.layoutTop);
                    webView.setLayoutParams(layoutParams);
                }
            }, 600);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Pages starting with this prefix skip both super and the shrink, so the view keeps
            // whatever height it had.
            if (url.startsWith("https://www.appmaker.example/lucky.htm")) {
                return;
            }
            super.onPageStarted(view, url, favicon);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, 1);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.layoutTop);
            webView.setLayoutParams(layoutParams);
        }

        /**
         * Only host lookup, connect and timeout errors show the error state; other error codes
         * leave the page as it is.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            // 加载错误
            if ((errorCode == WebViewClient.ERROR_HOST_LOOKUP)
                    || (errorCode == WebViewClient.ERROR_CONNECT)
                    || (errorCode == WebViewClient.ERROR_TIMEOUT)) {
                showErrorState();
            }
        }

    }


    /**
     * The refresh listener always reloads the starting address, even when a different page was the
     * one that failed.
     */
    private void showErrorState() {
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.VISIBLE);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorShown = false;
                autoLoad = true;
                errorLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(url);
            }
        });
    }

    /**
     * 返回监听
     */
    private class BackClickListener extends DebouncedClickListener {

        @Override
        public void onSafeClick(View v) {
            // Only a click on the back image finishes the activity; other views using this
            // listener do nothing.
            if (v == backImage) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Begins the analytics page session; onPause ends it, so the two calls must stay paired.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }


}
