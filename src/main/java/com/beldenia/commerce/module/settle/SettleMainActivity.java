/*
 * Runs checkout for a list of ordered items handed over through static fields, which one of the
 * three start methods must set before the activity launches. The screen shows the items, a
 * delivery address and a total. On buy, the order is saved through OrderApi, its items are removed
 * from the cart, and a payment request is posted into an embedded WebView. The WebView client
 * sends WeChat pay links to an outside app and Alipay links to the Alipay SDK. After a WeChat
 * handoff, onResume polls the trade status up to three times, then marks the order paid or failed
 * and moves to the order screen.
 */
package com.beldenia.commerce.module.settle;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.SaveCallback;
import com.codec.Base64Encoder;
import com.quavatra.base.util.ToastUtil;
import com.beldenia.commerce.R;
import com.beldenia.commerce.callback.ResultCallback;
import com.beldenia.commerce.common.CommerceSwipeBackActivity;
import com.beldenia.commerce.module.cart.CartManager;
import com.beldenia.commerce.module.model.order.CommerceOrderedModel;
import com.beldenia.commerce.module.order.OrderApi;
import com.beldenia.commerce.module.order.OrderMainActivity;
import com.beldenia.commerce.module.order.model.OrderedModel;
import com.beldenia.commerce.module.settle.adapter.SettleAdapter;
import com.beldenia.commerce.module.settle.delivery.DeliveryAddressRepository;
import com.beldenia.commerce.module.settle.delivery.model.DeliveryAddressModel;
import com.beldenia.commerce.status.OrderStatus;
import com.beldenia.commerce.util.OrderCalculator;
import com.beldenia.commerce.util.PriceFormatter;
import com.beldenia.commerce.util.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SettleMainActivity extends CommerceSwipeBackActivity implements View.OnClickListener {

    private TextView totalPriceView;
    private RecyclerView recyclerView;
    private SettleAdapter adapter;
    private TextView buyButton;
    //当前的订单
    private static List<CommerceOrderedModel> orders;
    /**
     * Null for the cart and buy-now flows; set to an existing order's id when checkout is reopened
     * from the order screen.
     */
    private static String orderObjectId;
    /**
     * The address stored on an existing order; when set, loadDeliveryAddress shows it in place of
     * the loaded one.
     */
    private static DeliveryAddressModel deliveryAddress;
    /**
     * True only after a WeChat pay link has been handed to another app; onResume reads it to
     * decide whether to start polling.
     */
    private boolean paying = false;
    /**
     * Counts trade-status queries for the current polling round; onTradeStatus gives up once it
     * passes 2.
     */
    private int queryCount = 0;
    /**
     * Set in loadPayWebView and read later by onTradeStatus, which completes the order after
     * polling.
     */
    private String orderId = null;
    private String tradeNo = null;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 进程重启后静态传入的订单为空，关闭页面
        if (orders == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_settle_main);
        if (!UserSession.isUserLoggedIn()) {
            ToastUtil.showShortToast("您还没有登录");
            finish();
        }
        initViews();
        initAdapter();
        initListeners();
        loadDeliveryAddress();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        buyButton = (TextView) findViewById(R.id.buy);
        totalPriceView = (TextView) findViewById(R.id.all_price);
    }

    private void initAdapter() {
        // The adapter gets the same static list object, so it and getTotalPrice always work on the
        // same items.
        adapter = new SettleAdapter(orders);
        recyclerView.setAdapter(adapter);
    }

    private void initListeners() {
        buyButton.setOnClickListener(this);
    }

    //从服务器端加载收获地址列表
    private void loadDeliveryAddress() {
        showLoading("", true);
        DeliveryAddressRepository.load(new ResultCallback() {
            @Override
            public void onResult(Object result, AVException e) {
                // The repository's address is applied first, then the order's own address
                // overwrites it, so a reopened order keeps the address it was saved with.
                if (result != null) {
                    DeliveryAddressModel addressModel = (DeliveryAddressModel) result;
                    adapter.setDeliveryAddress(addressModel);
                }
                if (deliveryAddress != null) {
                    adapter.setDeliveryAddress(deliveryAddress);
                }
                // The total is set only after the address is known because the shipping fee in
                // getTotalPrice depends on it.
                totalPriceView.setText("¥" + PriceFormatter.formatPriceTwoDecimals(getTotalPrice()));
                adapter.notifyDataSetChanged();
                dismissLoading();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == buyButton) {
            // Either the loaded address or one picked through onActivityResult; buying is refused
            // until one exists.
            final DeliveryAddressModel model = adapter.getDeliveryAddress();
            if (model == null) {
                ToastUtil.showShortToast("您还没有填写收获地址");
                return;
            }
            showLoading("正在发起支付...", false);
            // The result is read as a saved AVObject whose "tradeNo" field names the trade used
            // for payment and status queries.
            OrderApi.saveOrder(orderObjectId, getPackageName(), orders, adapter.getPaymentName(), model, new ResultCallback() {
                @Override
                public void onResult(final Object result, AVException e) {
                    if (e == null) {
                        // Moves to the UI thread before touching the loading dialog and the
                        // WebView in startPayment.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AVObject order = (AVObject) result;
                                startPayment(order.getObjectId(), order.getString("tradeNo"));
                            }
                        });
                    } else {
                        dismissLoading();
                        ToastUtil.showShortToast("发起支付失败：" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * 支付开始
     * @param tradeNo 订单编号
     */
    private void startPayment(String orderId, String tradeNo) {
        //从购物车中删除订单中的商品
        for(int i = 0; i < orders.size(); i++) {
            CommerceOrderedModel model = orders.get(i);
            CartManager.removeItem(model);
        }
        dismissLoading();
        showLoading("正在请求第三方支付...", false);
        loadPayWebView(orderId, tradeNo);
    }


    private void loadPayWebView(final String orderId, String tradeNo) {
        this.tradeNo = tradeNo;
        this.orderId = orderId;
        webView = (WebView) findViewById(R.id.web);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setGeolocationEnabled(true);
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBlockNetworkImage(false);
        // The mixed-content setting exists only from Lollipop on, so older devices skip it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.setVisibility(View.VISIBLE);

        // A random UUID with its dashes removed, which leaves 32 hex characters; it goes both into
        // the query string and into the request body.
        String uuid = UUID.randomUUID().toString().replaceAll("-", "");
        byte[] params = PayApi.buildPayRequest(getTotalPrice(), adapter.getPaymentName(), orderId, getOrderTitle(), uuid, tradeNo);
        String param = "params=" + Base64Encoder.encode(params);
        // In a form-encoded body a literal '+' decodes as a space, so each '+' of the Base64 text
        // is sent as '$' instead; for example "a+b=" goes out as "a$b=".
        param = param.replaceAll("\\+", "\\$");
        final String content = param;
        webView.postUrl("http://pay.settle.example/nspayment.action?uuid=" + uuid, content.getBytes());

        // Cleared here so that returning to the activity does not poll until a WeChat link has
        // actually been opened.
        paying = false;

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Only host-lookup, connect and timeout errors abandon the payment; other load
                // errors leave the page as it is.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP
                        || errorCode == ERROR_CONNECT
                        || errorCode == ERROR_TIMEOUT) {

                    OrderMainActivity.start(SettleMainActivity.this, 1);
                    ToastUtil.showShortToast("支付遇到问题了，请联系客服");
                    finish();
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // WeChat pay links go to whatever app handles the scheme. queryCount is reset so
                // the polling in onResume gets a fresh three tries.
                if (url.contains("weixin://wap/pay")) {
                    paying = true;
                    queryCount = 0;
                    dismissLoading();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                // Any URL containing "alipay" goes to the Alipay SDK first. If the SDK does not
                // intercept it, the URL is loaded in the WebView, and the callback is not used for
                // that case.
                if (url.contains("alipay")) {
                    dismissLoading();
                    PayTask pay = new PayTask(SettleMainActivity.this);
                    boolean isIntercepted = pay.payInterceptorWithUrl(url, true, new H5PayCallback() {

                        @Override
                        public void onPayResult(H5PayResultModel result) {
                            final String resultUrl = result.getReturnUrl();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A non-empty return URL is taken as success: it is shown in
                                    // the WebView and the order is marked paid; an empty one
                                    // counts as a failed payment.
                                    if (!TextUtils.isEmpty(resultUrl)) {
                                        view.loadUrl(resultUrl);
                                        completeOrder(orderId);
                                    } else {
                                        onPayFailed();
                                    }
                                }
                            });
                        }
                    });
                    if (isIntercepted) {
                        return true;
                    } else {
                        view.loadUrl(url);
                        return true;
                    }
                } else {
                    // Other URLs stay inside the WebView with a Referer header attached. Loading
                    // is skipped once the activity is finishing.
                    try {
                        if (!isFinishing()) {
                            Map<String, String> extraHeaders = new HashMap<String, String>();
                            extraHeaders.put("Referer", "http://pay.settle.example");
                            view.loadUrl(url, extraHeaders);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Every branch returns true, so the WebView never loads a URL on its own; each
                // load above is explicit.
                return true;
            }
        });
    }

    /**
     * 支付完成
     */
    private void completeOrder(String orderId) {
        // Sets the order's status to the second buyer status label and then leaves checkout
        // whether or not the save worked.
        OrderApi.updateOrderStatus(orderId, OrderStatus.buyerStatusLabels[1],
                new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if(e == null) {
                            // Opens the order screen with argument 2 on success, unlike the 1 used
                            // by the failure paths.
                            OrderMainActivity.start(SettleMainActivity.this, 2);
                            finish();
                        } else {
                            ToastUtil.showShortToast("服务器内部错误，请联系客服");
                            finish();
                        }
                    }
                });
    }

    /**
     * Shared by the Alipay failure path and the polling give-up path; it always leaves checkout
     * for the order screen with argument 1.
     */
    private void onPayFailed() {
        ToastUtil.showShortToast("支付失败！");
        OrderMainActivity.start(this, 1);
        finish();
    }

    /**
     * Equals the item sum plus a shipping fee computed from the current address, so it changes
     * when an address is loaded or picked.
     */
    public float getTotalPrice() {
        float totalPrice = OrderCalculator.sumOrderPrice(orders);
        float freight = OrderCalculator.calculateShippingFee(totalPrice, adapter.getDeliveryAddress());
        return totalPrice + freight;
    }

    /**
     * Needs at least one order, or get(0) throws. With one item, a 30-character name is cut to 25.
     * With three items, the same name is cut to 25 and then to 20, then "等3件商品" is appended.
     */
    public String getOrderTitle() {
        String title = orders.get(0).getName();
        if (title.length() > 25) {
            title = title.substring(0, 25);
        }
        if (orders.size() > 1) {
            if (title.length() > 20) {
                title = title.substring(0, 20);
            }
            title += "等" + orders.size() + "件商品";
        }
        return title;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling starts only when the user comes back after a WeChat handoff, not on the first
        // resume.
        if (paying) {
            showLoadingMessage("正在查询支付结果...");
            queryPayResult(0);
        }
    }

    private void queryPayResult(final long delay) {
        // Incremented before each query, so the first query runs with queryCount 1.
        queryCount++;
        PayApi.queryTradeStatus(tradeNo, delay, new ResultCallback<String>() {
            @Override
            public void onResult(final String status, AVException e) {
                // 查询在后台线程回调，界面操作切回主线程
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onTradeStatus(status);
                    }
                });
            }
        });
    }

    private void onTradeStatus(String status) {
        // An empty status or "error" triggers a retry after 200 ms while queryCount is at most 2.
        // The third failing answer shows a toast and fails the payment. Any other non-empty status
        // is taken as paid.
        if (TextUtils.isEmpty(status) || status.equals("error")) {
            if (queryCount > 2) {
                dismissLoading();
                if (TextUtils.isEmpty(status)) {
                    ToastUtil.showShortToast("查询支付异常，请联系客服");
                } else {
                    ToastUtil.showShortToast("支付未完成");
                }
                onPayFailed();
            } else {
                queryPayResult(200);
            }
        } else {
            dismissLoading();
            completeOrder(orderId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 10000 returns a picked address in the "model" extra. The address is applied and
        // the total recomputed, because shipping depends on it.
        if (requestCode == 10000 && resultCode == RESULT_OK && data != null) {
            DeliveryAddressModel model = (DeliveryAddressModel) data.getExtras().getSerializable("model");
            adapter.setDeliveryAddress(model);
            adapter.notifyDataSetChanged();
            totalPriceView.setText("¥" + PriceFormatter.formatPriceTwoDecimals(getTotalPrice()));
            // When the repository holds exactly one address, that address is made the default. The
            // callback ignores the outcome.
            if (DeliveryAddressRepository.addresses != null && DeliveryAddressRepository.addresses.size() == 1) {
                DeliveryAddressModel defaultModel = DeliveryAddressRepository.addresses.get(0);
                DeliveryAddressRepository.setDefault(defaultModel, new ResultCallback() {
                    @Override
                    public void onResult(Object result, AVException e) {

                    }
                });
            }
        }
    }

    //订单中跳转过来的
    public static void startFromOrder(OrderMainActivity activity, OrderedModel model) {
        // Carries the existing order's id and saved address, so saveOrder works on that order, and
        // starts for result with request code 30000.
        Intent intent = new Intent(activity, SettleMainActivity.class);
        SettleMainActivity.orders = model.list;
        SettleMainActivity.orderObjectId = model.objectId;
        SettleMainActivity.deliveryAddress = model.deliveryAddress;
        activity.startActivityForResult(intent, 30000);
    }

    //购物车跳转过来的
    public static void startWithCart(Context context, List<CommerceOrderedModel> list) {
        // Clears the order id and address left over from an earlier checkout, so a new order is
        // created and the address is loaded from the repository.
        Intent intent = new Intent(context, SettleMainActivity.class);
        SettleMainActivity.orders = list;
        SettleMainActivity.orderObjectId = null;
        SettleMainActivity.deliveryAddress = null;
        context.startActivity(intent);
    }

    //立即购买的商品
    public static void startWithItem(Context context, CommerceOrderedModel model) {
        Intent intent = new Intent(context, SettleMainActivity.class);
        // Wraps the single bought item in a new list so the rest of the activity handles it like a
        // cart checkout.
        orders = new ArrayList<>();
        orders.add(model);
        SettleMainActivity.orderObjectId = null;
        SettleMainActivity.deliveryAddress = null;
        context.startActivity(intent);
    }
}
