/*
 * Holds shop-wide static state: a channel string, the application Context and one change listener.
 * init stores the context, refreshes cart status and, on a background task, fetches a JSON config.
 * The config's customer-service contacts and per-region freight fees and free-shipping thresholds
 * are written into static fields of OrderStatus and OrderCalculator. Any failure leaves those
 * fields as they were.
 */
package com.beldenia.commerce;

import android.content.Context;

import com.quavatra.base.util.HttpHelper;
import com.quavatra.base.util.TaskExecutor;
import com.beldenia.commerce.util.OrderCalculator;
import com.beldenia.commerce.module.cart.CartManager;
import com.beldenia.commerce.status.OrderStatus;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CommerceManager {

    public static String channel = "";
    private static String configUrl = "https://config.example/app/android/commerce/config.txt";

    /**
     * Only one listener is kept; each setListener call replaces the previous one.
     */
    private static ChangeListener listener;
    private static Context appContext;

    public static void setChannel(String channel) {
        CommerceManager.channel = channel;
    }

    public static void init(Context context) {
        CommerceManager.appContext = context;
        CartManager.refreshStatus();

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpGet httpRequest = new HttpGet(configUrl);
                    HttpClient httpclient = HttpHelper.createClient();
                    // Both the connect and the read timeout are 6000 ms.
                    httpRequest.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 6000);
                    httpRequest.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 6000);
                    HttpResponse httpResponse = httpclient.execute(httpRequest);
                    // Any status other than 200 leaves every config field untouched.
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        // The response body is decoded as GBK before JSON parsing.
                        String strResult = EntityUtils.toString(httpResponse.getEntity(), "GBK");
                        JSONObject json = new JSONObject(strResult);

                        // A missing or wrongly typed key throws; fields assigned before it keep
                        // their new values, and later ones keep their old values.
                        OrderStatus.customerServiceQq = json.getString("contact_qq");
                        OrderStatus.customerServicePhone = json.getString("contact_phone");

                        OrderCalculator.regionFeeEastern = json.getInt("freight1");
                        OrderCalculator.regionFeeDefault = json.getInt("freight2");
                        OrderCalculator.regionFeeWestern = json.getInt("freight3");

                        OrderCalculator.freeShippingEastern = json.getInt("freight1FreeValue");
                        OrderCalculator.freeShippingDefault = json.getInt("freight2FreeValue");
                        OrderCalculator.freeShippingWestern = json.getInt("freight3FreeValue");
                    }
                } catch (Exception e) {
                    // Errors are only printed, so the app runs on with the existing defaults.
                    e.printStackTrace();
                }
            }
        });
    }

    protected static void setListener(ChangeListener listener) {
        CommerceManager.listener = listener;
    }

    public interface ChangeListener {
        void onChanged();
    }

    public static Context getAppContext() {
        return appContext;
    }

    protected static void reset() {

    }

    /**
     * Returns the listener last passed to setListener, or null if none was set.
     */
    public static ChangeListener getListener() {
        return listener;
    }
}
