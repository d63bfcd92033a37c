/*
 * Screen where the signed-in user picks one of three VIP plans and pays through a web payment
 * page. A tap on a plan stores its number in selectedPlan, which getSelectedPrice and getPlanType
 * read, and the buy button opens a chooser that passes one payment payload to startPayment. That
 * saves an order on the server; loadPaymentPage then posts an encoded pay request into the WebView
 * and routes the links it produces: Alipay links go to the Alipay SDK, and weixin links go to an
 * external app. Either polling in onResume or an Alipay return URL leads to syncVipAndFinish,
 * which stores the new expiry locally and closes the screen.
 */
package com.quavatra.bill.vip.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.util.UiUtil;
import com.quavatra.bill.R;
import com.quavatra.bill.sync.BillSyncManager;
import com.quavatra.bill.vip.VipManager;
import com.quavatra.bill.vip.payment.PaymentService;
import com.quavatra.common.ImageHelper;
import com.codec.Base64Encoder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.beldenia.commerce.callback.ResultCallback;
import com.beldenia.commerce.module.order.OrderMainActivity;
import com.beldenia.commerce.module.settle.PayApi;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class VipActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    /**
     * Base address for the payment page, the trade-status check and the Referer header of
     * forwarded links.
     */
    private static String serverUrl = "";

    private LinearLayout quarterLayout;
    private LinearLayout halfYearLayout;
    private LinearLayout yearLayout;
    private TextView buyButton;
    private TextView priceText1;

    private TextView priceText2;
    private TextView priceText3;
    private ImageView backButton;

    /**
     * Prices in plan order 1, 2, 3; setupPriceLayout replaces any that have a stored value.
     */
    private float[] prices = new float[]{19.9F, 29.9F, 39.9F};
    /**
     * Chosen plan, 1 to 3; it indexes prices as selectedPlan - 1 and decides which layout is
     * highlighted.
     */
    private int selectedPlan = 1;
    private int vipTopHeight;


    /**
     * Payloads handed to startPayment by the two chooser buttons and saved in the order's payment
     * field.
     */
    private String alipayPayload = "";
    private String wechatPayload = "";
    /**
     * Set by loadPaymentPage: tradeNo feeds the status poll, and orderId feeds the final order
     * update.
     */
    private String tradeNo;
    private String orderId;
    /**
     * Becomes true once a weixin pay link has been handed to another app, so the next onResume
     * polls the trade status; queryCount counts those polls.
     */
    private boolean waitingForPayment = false;
    private int queryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vip);

        // initViews must run first, because bindListeners and setupPriceLayout dereference the
        // view fields it sets.
        initViews();
        bindListeners();
        setupPriceLayout();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);

        //设置用户头像
        ImageView iconView = (ImageView) findViewById(R.id.user_icon);
        ImageLoader.getInstance().displayImage(BillSyncManager.getInstance().getAvatarUrl(AVUser.getCurrentUser()), iconView, ImageHelper.avatarOptions());
        //设置用户的名字
        TextView userName = (TextView) findViewById(R.id.user_name);
        userName.setText(BillSyncManager.getInstance().getNickname(AVUser.getCurrentUser(), ""));

        quarterLayout = (LinearLayout) findViewById(R.id.pay_jidu);
        halfYearLayout = (LinearLayout) findViewById(R.id.pay_bannian);
        yearLayout = (LinearLayout) findViewById(R.id.pay_nian);

        priceText1 = (TextView) findViewById(R.id.price1);
        priceText2 = (TextView) findViewById(R.id.price2);
        priceText3 = (TextView) findViewById(R.id.price3);

        buyButton = (TextView) findViewById(R.id.buy);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        quarterLayout.setOnClickListener(this);
        halfYearLayout.setOnClickListener(this);
        yearLayout.setOnClickListener(this);
        buyButton.setOnClickListener(this);
    }

    private void setupPriceLayout() {
        // The header keeps a 720:333 width-to-height ratio; a 1080 px wide screen gives 1080 * 333
        // / 720 = 499 after integer division.
        vipTopHeight = AppConfig.screenWidth * 333 / 720;

        // vip_top_bg
        View topBg = findViewById(R.id.vip_top_bg);
        topBg.getLayoutParams().height = AppConfig.screenWidth * 333 / 720;
        // text
        View textLayout = findViewById(R.id.text);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                textLayout.getLayoutParams();
        // The text block starts 20 dp below the header height computed above.
        params.setMargins(0, vipTopHeight + UiUtil.dpToPx(20.0F), 0, 0);

        // Highlighting happens before prices load; the stored values vip1 to vip3 then replace the
        // defaults in plan order.
        updatePlanSelection();
        // price
        String price = AppHelper.getString("vip1");
        if (!TextUtils.isEmpty(price)) {
            // A stored value that is not a number makes Float.parseFloat throw
            // NumberFormatException, which nothing here catches.
            prices[0] = parsePrice(price);
            priceText1.setText("" + formatPrice(prices[0]));
        }
        price = AppHelper.getString("vip2");
        if (!TextUtils.isEmpty(price)) {
            prices[1] = parsePrice(price);
            priceText2.setText("" + formatPrice(prices[1]));
        }
        price = AppHelper.getString("vip3");
        if (!TextUtils.isEmpty(price)) {
            prices[2] = parsePrice(price);
            priceText3.setText("" + formatPrice(prices[2]));
        }
    }

    /**
     * Plan 1 reads prices[0], for example 19.9 unless vip1 was stored. This holds for selectedPlan
     * 1 to 3, the only values onClick assigns.
     */
    public float getSelectedPrice() {
        return prices[selectedPlan - 1];
    }

    /**
     * Resets all three plans to the unselected look, then highlights only the one matching
     * selectedPlan.
     */
    private void updatePlanSelection() {
        //重置
        quarterLayout.setBackgroundResource(R.drawable.vip_pay_unselect);
        halfYearLayout.setBackgroundResource(R.drawable.vip_pay_unselect);
        yearLayout.setBackgroundResource(R.drawable.vip_pay_unselect);

        priceText1.setTextColor(this.getResources().getColor(R.color.vip_select_color));
        priceText2.setTextColor(this.getResources().getColor(R.color.vip_select_color));
        priceText3.setTextColor(this.getResources().getColor(R.color.vip_select_color));

        switch (selectedPlan) {
            case 1:
                quarterLayout.setBackgroundResource(R.drawable.vip_pay_select);
                priceText1.setTextColor(this.getResources().getColor(R.color.white));
                break;
            case 2:
                halfYearLayout.setBackgroundResource(R.drawable.vip_pay_select);
                priceText2.setTextColor(this.getResources().getColor(R.color.white));
                break;
            case 3:
                yearLayout.setBackgroundResource(R.drawable.vip_pay_select);
                priceText3.setTextColor(this.getResources().getColor(R.color.white));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the external pay app starts the status check with no delay. The flag
        // stays true after polling, so each later resume polls again.
        if (waitingForPayment) {
            showLoading("正在查询支付结果...");
            pollPaymentResult(0);
        }
    }

    @Override
    public void onClick(View v) {
        // Plan taps fall through to updatePlanSelection at the end; the buy branch returns early
        // because it changes no selection.
        if (v == backButton) {
            finish();
        } else if (v == quarterLayout) {
            selectedPlan = 1;
        } else if (v == halfYearLayout) {
            selectedPlan = 2;
        } else if (v == yearLayout) {
            selectedPlan = 3;
        } else if (v == buyButton) {
            // The chooser dialog is rebuilt on each tap, and each option dismisses it before
            // starting payment with its own payload.
            final Dialog dialog = new Dialog(this);
            dialog.setCanceledOnTouchOutside(true);
            View payLayout = getLayoutInflater().inflate(R.layout.vip_pay_pop_layout, null);
            dialog.setContentView(payLayout);

            final LinearLayout alipayLayout = (LinearLayout) payLayout.findViewById(R.id.layoutzhifubao);
            final LinearLayout wechatLayout = (LinearLayout) payLayout.findViewById(R.id.layoutwechat);
            alipayLayout.setBackground(DrawableUtils.createBackground(Color.WHITE, 0xFFF0F0F0));
            wechatLayout.setBackground(DrawableUtils.createBackground(Color.WHITE, 0xFFF0F0F0));
            alipayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    startPayment(alipayPayload);
                }
            });
            wechatLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    startPayment(wechatPayload);
                }
            });
            // Showing is posted and checked against isFinishing when it runs, so a screen closed
            // in between shows no dialog.
            BaseApplication.post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        dialog.show();
                    }
                }
            });
            return;
        }
        updatePlanSelection();
    }

    /**
     * First step of paying: a non-cancelable loading view stays up while PaymentService saves an
     * order with the current plan label, price and payload.
     */
    private void startPayment(final String payment) {
        showLoadingCancelable("正在发起支付...", false);

        PaymentService.createOrder(getPackageName(), getPlanType(), getSelectedPrice(), payment, new ResultCallback() {
            @Override
            public void onResult(Object result, AVException exception) {
                // The saved order's object id and the tradeNo stored on it go on to the web
                // request; the cast relies on createOrder passing its AVObject as the result.
                if (exception == null) {
                    //AVObject order
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final AVObject object = (AVObject) result;
                            startPaymentRequest(object.getObjectId(), object.getString("tradeNo"), payment);
                        }
                    });
                } else {
                    //AVException
                    hideLoading();
                    // On failure the loading view is removed and the error text is shown, so the
                    // user stays on the plan screen.
                    ToastUtil.showShortToast("发起支付失败：" + exception.getMessage());
                }
            }
        });
    }

    /**
     * Swaps the order-creation loading message for the payment-request one before the page loads.
     */
    private void startPaymentRequest(final String orderId, String tradeNo, final String payment) {
        hideLoading();
        showLoadingCancelable("正在请求支付...", false);
        loadPaymentPage(orderId, tradeNo, payment);
    }

    /**
     * Keeps tradeNo and orderId for polling and finishing, configures the WebView, posts the pay
     * request, and installs a client that decides where each resulting link goes.
     */
    private void loadPaymentPage(final String orderId, String tradeNo, final String payment) {
        this.tradeNo = tradeNo;
        this.orderId = orderId;
        // web
        WebView webview = (WebView) findViewById(R.id.web);
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(false);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setLoadWithOverviewMode(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);
        settings.setBlockNetworkImage(false);
        // Mixed-content mode exists only from API 21, so older versions skip it.
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webview.setVisibility(View.VISIBLE);
        // A 32-character hex id with the dashes removed; the same value goes into the pay request
        // and into the URL query.
        String uuid = UUID.randomUUID().toString().replaceAll("-", "");
        byte[] payRequest = PayApi.buildPayRequest(getSelectedPrice(), payment, orderId, getPlanType(),
                uuid, tradeNo);
        String params = "params="
                + Base64Encoder.encode(payRequest);
        // The body is posted without URL encoding, and in a form body a bare '+' decodes as a
        // space, so Base64 '+' signs become '$'. The replacement is written \\$ because a lone $
        // marks a group reference in replaceAll.
        params = params.replaceAll("\\+", "\\$");
        String serverUrl1 = serverUrl + "/nspayment.action?uuid=" + uuid;
        webview.postUrl(serverUrl1, params.getBytes());
        // Cleared for the new attempt; only an intercepted weixin link sets it again.
        waitingForPayment = false;

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only host lookup, connect and timeout errors open OrderMainActivity with 1 and
                // close this screen; other load errors are ignored.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP
                        || errorCode == WebViewClient.ERROR_CONNECT
                        || errorCode == WebViewClient.ERROR_TIMEOUT) {
                    OrderMainActivity.start(VipActivity.this, 1);
                    ToastUtil.showShortToast("支付遇到问题了，请联系客服");
                    VipActivity.this.finish();
                }
            }

            // Every branch returns true, so the WebView never follows a link by itself and each
            // URL is handled explicitly below.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                // A weixin pay link is opened by another app. The set flag and the zeroed
                // queryCount make the next onResume poll up to three times.
                if (url.contains("weixin://wap/pay")) {
                    //微信支付
                    waitingForPayment = true;
                    queryCount = 0;
                    hideLoading();
                    Intent intentweixin = new Intent();
                    intentweixin.setAction("android.intent.action.VIEW");
                    intentweixin.setData(Uri.parse(url));
                    startActivity(intentweixin);
                } else if ((url.contains("alipay"))) {
                    //支付宝支付
                    hideLoading();
                    // alipay
                    PayTask alipay = new PayTask(VipActivity.this);
                    // payInterceptorWithUrl returns false when it cannot take over the URL, and
                    // the page then loads it as is; otherwise the result arrives later in
                    // onPayResult.
                    boolean success = alipay.payInterceptorWithUrl(url, true, new H5PayCallback() {
                        @Override
                        public void onPayResult(H5PayResultModel result) {
                            final String strRet = result.getReturnUrl();
                            VipActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A non-empty return URL counts as paid: it is shown in the
                                    // page and the order is confirmed on the server. An empty one
                                    // only shows the error toast.
                                    if (!TextUtils.isEmpty(strRet)) {
                                        // show result
                                        view.loadUrl(strRet);
                                        //支付成功后，到服务器验证下
                                        syncVipAndFinish(orderId);
                                    } else {
                                        showPaymentError();
                                    }
                                }
                            });
                        }
                    });
                    if (!success) {
                        view.loadUrl(url);
                    }
                } else {
                    //其他特殊链接
                    try {
                        // Other links load in the same view with serverUrl as Referer. A closing
                        // screen skips them, and any exception is logged and the link dropped.
                        if (!VipActivity.this.isFinishing()) {
                            Map<String, String> headers = new HashMap<String, String>();
                            headers.put("Referer", serverUrl);
                            view.loadUrl(url, headers);
                            return true;
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Label for the selected plan, sent with both the order and the pay request.
     */
    public String getPlanType() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("");

        switch (selectedPlan) {
            case 1:
                buffer.append("");
                break;
            case 2:
                buffer.append("");
                break;
            case 3:
                buffer.append("");
                break;
        }
        return buffer.toString();
    }

    /**
     * Each call counts one query and passes delay to queryTradeStatus, which sleeps before asking.
     * Trace from onResume: the first call uses delay 0; if it fails, queryCount is 1, so it
     * retries after 200 ms; at 2 it retries again; at 3, which exceeds 2, it shows the error.
     */
    private void pollPaymentResult(final long delay) {
        queryCount++;

        PaymentService.queryTradeStatus(serverUrl, tradeNo, delay, new ResultCallback<String>() {
            @Override
            public void onResult(String result, AVException exception) {
                // An empty result or the literal "error" counts as a failure; any other text is
                // taken as paid and confirms the order.
                if (TextUtils.isEmpty(result) || result.equals("error")) {
                    if (queryCount > 2) {
                        hideLoading();
                        // A non-empty failing result can only be "error", so the two toasts
                        // separate a server answer from no answer, such as the null passed after
                        // an exception.
                        if (!TextUtils.isEmpty(result)) {
                            //服务器问题
                            ToastUtil.showShortToast("");
                        } else {
                            //网络异常
                            ToastUtil.showShortToast("");
                        }
                        showPaymentError();
                    } else {
                        pollPaymentResult(200);
                    }
                } else {
                    hideLoading();
                    syncVipAndFinish(orderId);
                }
            }
        });

    }

    private void showPaymentError() {
        ToastUtil.showShortToast("");
    }

    /**
     * Marks the order and extends the VIP on the server. A saved UserConfig comes back as an
     * AVObject, and its vip JSON is stored locally for VipManager.checkVipStatus. Any other
     * result, such as the empty string from a failed lookup, only shows a toast; both paths close
     * the screen.
     */
    private void syncVipAndFinish(String orderId) {
        PaymentService.updateOrderStatus(orderId, selectedPlan, "", new ResultCallback() {

            @Override
            public void onResult(Object object, AVException exception) {
                if (exception == null && object != null && object instanceof AVObject) {
                    VipManager.saveVipInfo(AVUser.getCurrentUser(), ((AVObject) object).getString("vip"));
                    VipActivity.this.finish();
                } else {
                    ToastUtil.showShortToast("");
                    VipActivity.this.finish();
                }
            }
        });
    }

    private float parsePrice(String p) {
        return Float.parseFloat(p);
    }

    /**
     * Zero returns early; other values round to one decimal with at least one integer digit, so 39
     * gives "39.0" and 0.5 gives "0.5".
     */
    private String formatPrice(float p) {
        if (p == 0) {
            return "0.0";
        }
        DecimalFormat format = new DecimalFormat("#0.0");
        return format.format(p);
    }
}
