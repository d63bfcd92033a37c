/*
 * Looks up shipment tracking by HTTP GET. queryExpress hands the work to TaskExecutor and
 * URL-encodes the company and number into the query. It parses a 200 body into ExpressModel with
 * fastjson and always calls the callback exactly once. companyIconUrl builds an icon URL on the
 * same server.
 */
package com.beldenia.commerce.network;

import com.alibaba.fastjson.JSON;
import com.beldenia.commerce.callback.ResultCallback;
import com.beldenia.commerce.network.express.ExpressModel;
import com.quavatra.base.util.HttpHelper;
import com.quavatra.base.util.TaskExecutor;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

import java.net.URLEncoder;

/**
 * 物流查询
 */
public class ExpressApi {

    private static String serverUrl = "http://express.commerce.example";

    /**
     * 在后台线程回调；查不到物流信息时 model 为 null
     */
    public static void queryExpress(final String company, final String number, final ResultCallback<ExpressModel> callback) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ExpressModel model = null;
                try {
                    HttpGet request = new HttpGet(serverUrl + "/query?com=" + URLEncoder.encode(company, "UTF-8")
                            + "&nu=" + URLEncoder.encode(number, "UTF-8"));
                    // These 6-second timeouts are set on the request's own params, alongside the
                    // 10-second defaults that createClient gives the client.
                    request.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 6000);
                    request.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 6000);
                    HttpResponse response = HttpHelper.createClient().execute(request);
                    // A non-200 status leaves model null, just as a thrown exception does, so the
                    // callback sees null in both cases.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        model = JSON.parseObject(EntityUtils.toString(response.getEntity(), "UTF-8"), ExpressModel.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The second callback argument is always null here.
                callback.onResult(model, null);
            }
        });
    }

    public static String companyIconUrl(String comNameCn) {
        try {
            return serverUrl + "/icon/" + URLEncoder.encode(comNameCn, "UTF-8");
        } catch (Exception e) {
            return serverUrl + "/icon/";
        }
    }
}
