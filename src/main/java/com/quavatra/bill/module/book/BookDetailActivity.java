/*
 * Shows a book detail page whose address comes from the "book_detail_url" extra. Injected scripts
 * hide parts of that page, and the web view stays hidden until loading is done. onCreate runs
 * initViews, then loadDetail, which starts the load, then setupWebViews, which attaches the
 * clients, the JavaScript bridge and the click listeners. The url field follows in-place
 * navigations, and it is read by the title bridge, the error state, sharing and the back key.
 * Chapter links open ReadDetailActivity and payment links go to outside apps. A banner offers to
 * open or install another app by package name, and it appears only when a stored value is present.
 */
package com.quavatra.bill.module.book;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatra.common.ShareDialogHelper;
import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.x6.X5WebView;
import com.quavatra.bill.R;
import com.umeng.analytics.MobclickAgent;

public class BookDetailActivity extends BaseSwipeBackActivity {


    private X5WebView webView;

    private ImageView backImage;
    private ProgressBar progressBar;
    private ImageView menuImage;
    private TextView titleView;
    /**
     * Empty at first, then set from the intent extra in loadDetail. shouldOverrideUrlLoading
     * updates it for every page that loads in place.
     */
    private String url = "";
    /**
     * Set to true by showErrorState; it stops the delayed reveal at 100% progress. The refresh
     * button clears it.
     */
    private boolean loadError = false;
    private ToolbarClickListener clickListener = new ToolbarClickListener();
    private LinearLayout errorLayout;
    private Button refreshButton;

    private LinearLayout bannerLayout;
    private Button bannerButton;
    private ImageView closeImage;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * touch views on that thread.
     */
    private Handler handler = new Handler();

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        initViews();
        loadDetail();
        setupWebViews();

    }

    private void initViews() {
        backImage = (ImageView) findViewById(R.id.imgBack);
        menuImage = (ImageView) findViewById(R.id.imgMenu);
        titleView = (TextView) findViewById(R.id.tvTitle);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (X5WebView) findViewById(R.id.x5WebView);
        errorLayout = (LinearLayout) findViewById(R.id.detail_webview_error);
        refreshButton = (Button) findViewById(R.id.detail_error_refresh);

        bannerLayout = (LinearLayout) findViewById(R.id.bannerlayout);
        bannerButton = (Button) findViewById(R.id.bannerbtn);
        // The button label depends on whether a fixed package is installed: "打开" (open) when it
        // is, "安装" (install) when it is not. The click listener checks again at click time.
        if (AppHelper.isAppInstalled(this, "com.kingreader.framework")) {
            bannerButton.setText("打开");
        } else {
            bannerButton.setText("安装");
        }
        // A state drawable pairs the two pink corner backgrounds for the button's states.
        bannerButton.setBackgroundDrawable(
                DrawableUtils.createStateDrawable(this, R.drawable.bg_pink_corner, R.drawable.bg_light_pink_corner));
        closeImage = (ImageView) findViewById(R.id.close);


    }

    private void loadDetail() {
        MobclickAgent.onEvent(context, "open_book_detail");
        url = getIntent().getStringExtra("book_detail_url");
        webView.loadUrl(url);
        // Hidden while loading; onProgressChanged keeps it hidden and shows it 1.5 s after a load
        // that had no error.
        webView.setVisibility(View.GONE);
    }


    private void setupWebViews() {

        // 获取标题
        webView.addJavascriptInterface(new TitleBridge(), "anquanqi");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // 错误码
                if ((errorCode == WebViewClient.ERROR_HOST_LOOKUP)
                        || (errorCode == WebViewClient.ERROR_CONNECT)
                        || (errorCode == WebViewClient.ERROR_TIMEOUT)) {
                    showErrorState();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Reader and chapter paths open ReadDetailActivity; returning true keeps the
                // current page in place.
                if (url.contains("/Book/Index/id/") || url.contains("/Book/Read/cid/") | url
                        .contains("/Book/chapter/")) {
                    Intent intent = new Intent(context, ReadDetailActivity.class);
                    intent.putExtra("read_detail_url", url);
                    context.startActivity(intent);
                } else if (url.contains("Alipay/Index") || url.contains("weixin://wap/pay")) {
                    ///调用支付宝的页面
                    MobclickAgent.onEvent(context, "pay_open");
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Every other link loads in place and updates the url field, so back, share
                    // and error handling act on the page now shown.
                    BookDetailActivity.this.url = url;
                    return super.shouldOverrideUrlLoading(view, url);
                }

                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the request, so such pages never load here.
                handler.cancel();
            }
        });


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                // Runs on every progress step, so the view stays hidden for the whole load,
                // including reloads after refresh.
                webView.setVisibility(View.GONE);
                // From 50% on, each progress callback runs the scripts again. Each script changes
                // only the first matching element; when no element matches, the script fails
                // inside the page and nothing on the app side changes.
                if (progress >= 50) {
                    // 调用JS隐藏页面元素
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"back-head\")[0].style.display = 'none'})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"my-back-head\")[0].style.top='-45px'})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"advertisement\")[0].display = 'none'})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"sign-head clearfix\")[0].remove()})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"peo-exit\")[0].remove()})()");
                    view.loadUrl("javascript:(function(){$(\"legend\").remove()})()");
                    view.loadUrl("javascript:(function(){$(\"fieldset\")[1].remove()})()");
                }
                if (progress == 100) {
                    if (!loadError) {
                        // The 1.5 s delay gives the hiding scripts time to take effect before the
                        // page is shown.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webView.setVisibility(View.VISIBLE);
                            }
                        }, 1500);
                    }
                    progressBar.setVisibility(View.GONE);

                    // The banner appears only when a non-empty value is stored under the
                    // "kingreader_url" key.
                    if (!TextUtils.isEmpty(AppHelper.getString("kingreader_url"))) {
                        bannerLayout.setVisibility(View.VISIBLE);
                    }
                }


            }


            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                String urls = view.getUrl();

                // Two exact addresses get fixed titles: a user centre and a recharge page.
                if (urls.equals("http://nsrl.gungunbook.com/index.php/User")) {
                    titleView.setText("个人中心");
                    return;
                }
                if (urls.equals("http://nsrl.gungunbook.com/index.php/Pay")) {
                    titleView.setText("我要充值");
                    return;
                }
                // Cuts the title at whichever of '-' or '_' comes first. Example: "A_B-C" has '_'
                // at index 1 and '-' at index 3, so it becomes "A".
                if (title.contains("-") && title.contains("_")) {
                    if (title.indexOf("-") > title.indexOf("_")) {
                        title = title.substring(0, title.indexOf("_"));
                    } else {
                        title = title.substring(0, title.indexOf("-"));
                    }
                } else if (title.contains("-")) {
                    title = title.substring(0, title.indexOf("-"));
                } else if (title.contains("--")) {
                    title = title.substring(0, title.indexOf("--"));
                } else if (title.contains("_")) {
                    title = title.substring(0, title.indexOf("_"));
                }
                titleView.setText(title);
            }
        });
        backImage.setOnClickListener(clickListener);
        menuImage.setOnClickListener(clickListener);
        bannerButton.setOnClickListener(clickListener);
        closeImage.setOnClickListener(clickListener);
    }

    /**
     * Lets the page report a title. An empty title falls back to a fixed label chosen from the
     * current url.
     */
    public class TitleBridge {

        @JavascriptInterface
        public void getTitle(final String title) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Titles that start with "http" are ignored, so a raw address never replaces
                    // the title.
                    if (title.startsWith("http")) {
                        return;
                    }
                    if (!TextUtils.isEmpty(title)) {
                        titleView.setText(title);
                    } else {
                        if (url.contains("/Login") || url.contains("api.weibo.com") || url
                                .contains("xui.ptlogin2.qq.com")) {
                            titleView.setText("登录");
                        } else if (url.contains("/Bookshelf")) {
                            titleView.setText("我的书架");
                        } else {
                            titleView.setText("热门小说");
                        }
                    }
                }
            });
        }
    }

    /**
     * Handles back, share and banner clicks. Every banner action hides the banner afterwards.
     */
    private class ToolbarClickListener extends DebouncedClickListener {
        @Override
        public void onSafeClick(View v) {
            if (v == backImage) {
                onBackPressed();
            } else if (v == menuImage) {
                shareBook();
            } else if (v == bannerButton) {
                // Launches the package when installed. Otherwise it opens a fixed download link in
                // whatever app handles ACTION_VIEW.
                if (AppHelper.isAppInstalled(BookDetailActivity.this, "com.kingreader.framework")) {
                    launchApp("com.kingreader.framework");
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://file.appmaker.example/kingreader.apk"));
                        startActivity(intent);
                        bannerLayout.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                bannerLayout.setVisibility(View.GONE);
            } else if (v == closeImage) {
                bannerLayout.setVisibility(View.GONE);
            }
        }
    }

    private void showErrorState() {
        // Only http and https pages show the error layout; for any other scheme the error is
        // ignored.
        if (url.startsWith("http:") || url.startsWith("https:")) {
            loadError = true;
            webView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.VISIBLE);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadError = false;
                    errorLayout.setVisibility(View.GONE);
                    // This does not make the web view visible itself; the 100% progress branch
                    // reveals it again now that loadError is false.
                    webView.loadUrl(url);
                }
            });
        }
    }

    private void shareBook() {
        // Shares the current url with the title shown on screen, a fixed subtitle and a fixed
        // image address.
        ShareDialogHelper.showShareDialogWithUrls(menuImage, null, url, titleView.getText().toString(), "更多你喜欢的小说",
                "http://p19.qhimg" + ".com/t0183a739295246e337.png");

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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On pages whose url contains "/Home/" or "/Class/", back skips web history and gets
            // the default activity handling.
            if (url.contains("/Home/") || url.contains("/Class/")) {
                return super.onKeyDown(keyCode, event);
            }
            // Elsewhere, back steps through web history while there is history to step into.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void launchApp(String packageName) {
        try {
            PackageManager packageManager = getPackageManager();
            // getLaunchIntentForPackage gives null for a package with no launch activity. Starting
            // that then throws, and the catch shows the "not installed" toast.
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            startActivity(intent);
        } catch (Exception e) {
            ToastUtil.showShortToast("应用未安装");
        }
    }

}
