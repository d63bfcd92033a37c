/*
 * Builds the encrypted body for a payment request and polls a remote endpoint for a trade's
 * payment state. buildPayRequest puts the order fields into a JSON object, turns it into UTF-8
 * bytes and runs them through ParamCipher with the caller's uuid as key. The caller must send that
 * same uuid along with the bytes. queryTradeStatus does its network work inside a Runnable given
 * to TaskExecutor and reports the response text, or the wrapped exception, through the callback.
 */
package com.beldenia.commerce.module.settle;

import com.avos.avoscloud.AVException;
import com.codec.ParamCipher;
import com.quavatra.base.util.HttpHelper;
import com.quavatra.base.util.TaskExecutor;
import com.beldenia.commerce.callback.ResultCallback;
import com.beldenia.commerce.util.PriceFormatter;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.AllClientPNames;
import org.apache.http.client.HttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PayApi {

    /**
     * Returns null instead of throwing when anything fails, such as a JSON error, a null uuid or
     * payMethod, or any exception from the cipher, since the generic catch takes all of them.
     */
    public static byte[] buildPayRequest(float price, String payMethod, String orderId, String orderTitle, String uuid, String tradeNo) {
        try {
            JSONObject paramsObject = new JSONObject();
            paramsObject.put("tradeNo", tradeNo);
            paramsObject.put("price", PriceFormatter.formatPriceTwoDecimals(price));
            paramsObject.put("payMethod", payMethodCode(payMethod));
            paramsObject.put("orderId", orderId);
            paramsObject.put("des", orderTitle);

            String paramsInJson = paramsObject.toString();
            ParamCipher cipher = new ParamCipher();
            byte[] params = cipher.crypt(uuid.getBytes("UTF-8"), paramsInJson.getBytes("UTF-8"), 1);
            return params;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only the exact name "支付宝" maps to "z"; every other name, including an empty string, maps to
     * "w", and a null name throws, which buildPayRequest turns into a null result.
     */
    private static String payMethodCode(String payMethod) {
        if (payMethod.equals("支付宝")) {
            return "z";
        } else {
            return "w";
        }
    }

    //查询支付状态
    public static void queryTradeStatus(final String tradeNo, final long delay, final ResultCallback<String> callback) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A zero or negative delay skips the sleep; the activity's retry path passes
                    // 200 ms.
                    if(delay > 0) {
                        Thread.sleep(delay);
                    }
                    String url = "http://pay.settle.example/checkTradeNo.action?tradeno="+tradeNo;
                    HttpPost request = new HttpPost(url);
                    HttpClient httpclient = HttpHelper.createClient();
                    HttpParams httpParameters = request.getParams();
                    // The connect timeout and the read timeout are both 6000 ms, set on the
                    // request's own params.
                    httpParameters.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 6000);
                    httpParameters.setParameter(CoreConnectionPNames.SO_TIMEOUT, 6000);
                    httpParameters.setParameter(AllClientPNames.USER_AGENT, "Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");
                    HttpResponse response = httpclient.execute(request);
                    // The callback fires only on a 200 reply or on an exception; any other status
                    // code ends the task without calling it.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String responseStr = EntityUtils.toString(response.getEntity());
                        callback.onResult(responseStr, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including an interrupted sleep, is wrapped in AVException with
                    // a null result, which the activity reads as an empty status.
                    callback.onResult(null, new AVException(e));
                }
            }
        });
    }
}
