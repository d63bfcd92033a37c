package com.quavatra.bill.vip.payment;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.base.util.ToastUtil;
import com.beldenia.commerce.callback.ResultCallback;
import com.beldenia.commerce.util.OrderCalculator;

import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import com.quavatra.base.util.HttpHelper;

public class PaymentService {

    public static void createOrder(final String pkgName, final String pkgType,
                                   float price, final String payment, final ResultCallback callback) {
        if (AVUser.getCurrentUser() == null) {
            ToastUtil.showShortToast("");
            return;
        }
        final AVObject order = new AVObject("OrderModel");
        order.put("pkgName", pkgName);
        order.put("payment", payment);
        order.put("type", "vip");
        order.put("price", price);
        order.put("tradeNo", OrderCalculator.generateTradeNo());
        order.put("information", pkgType);
        order.put("status", "");
        order.put("user", AVUser.getCurrentUser());
        order.put("version", AppConfig.versionName);
        order.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                callback.onResult(order, e);
            }
        });
    }

    public static void queryTradeStatus(final String serverUrl, final String tradeNo, final long delay, final ResultCallback<String> callback) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (delay > 0) {
                        Thread.sleep(delay);
                    }
                    String url = serverUrl + "/checkTradeNo.action?tradeno=" + tradeNo;
                    HttpPost httpPost = new HttpPost(url);
                    DefaultHttpClient httpClient = HttpHelper.createClient();
                    httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 6000);
                    httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 6000);
                    String ua = "Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2";
                    httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, ua);
                    HttpResponse httpResponse = httpClient.execute(httpPost);

                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        String result = EntityUtils.toString(httpResponse
                                .getEntity());
                        callback.onResult(result, null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(null, new AVException(e));
                }
            }
        });
    }

    public static void updateOrderStatus(String orderId, final int planType, String status, final ResultCallback callback) {
        final AVObject order = AVObject.createWithoutData("OrderModel", orderId);
        order.put("status", status);
        order.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                Date date = order.getUpdatedAt();
                if (date == null) {
                    date = new Date();
                }
                saveUserVip(date, planType, callback);
            }
        });
    }

    /**
     * Stores the VIP record in the current user's UserConfig, creating it if missing.
     */
    private static void saveUserVip(final Date updateTime, final int planType, final ResultCallback callback) {
        AVQuery<AVObject> avQuery = new AVQuery<AVObject>("UserConfig");
        avQuery.whereEqualTo("user", AVUser.getCurrentUser());
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(final List<AVObject> list, AVException e) {
                if (e == null) {
                    if (list != null && list.size() != 0) {
                        list.get(0).put("vip", buildVipJson(updateTime, planType));
                        list.get(0).saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                callback.onResult(list.get(0), e);
                            }
                        });
                    } else {
                        final AVObject object = new AVObject("UserConfig");
                        object.put("user", AVUser.getCurrentUser());
                        object.put("vip", buildVipJson(updateTime, planType));
                        object.put("pkgName", AppConfig.packageName);
                        object.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                callback.onResult(object, e);
                            }
                        });
                    }
                } else {
                    callback.onResult("", null);
                }
            }
        });
    }

    /**
     *  Json:{"time":..., "info":"...", "expire":...}
     */
    private static String buildVipJson(Date updateTime, int planType) {
        try {
            JSONObject json = new JSONObject();
            json.put("time", updateTime.getTime());
            json.put("info", buildVipDescription(planType));
            json.put("expire", updateTime.getTime() + getVipDurationMillis(planType));
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String buildVipDescription(int planType) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("");

        switch (planType) {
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

    private static long getVipDurationMillis(int planType) {
        long days = 90L;
        switch (planType) {
            case 1:
                days = 93L;
                break;
            case 2:
                days = 183L;
                break;
            case 3:
                days = 365L;
                break;
        }
        return days * 24L * 60L * 60L * 1000L;
    }
}
