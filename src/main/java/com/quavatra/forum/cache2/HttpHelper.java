package com.quavatra.forum.cache2;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpHelper {

    /**
     * Always sends a POST, whatever the method argument says. headers must not be null; params may
     * be null.
     */
    public static HttpResponse sendRequest(String schemeAndDomain, String path, String method, Map<String, String> headers, Map<String, String> params, String body) throws Exception {
        HttpClient httpClient = createHttpClient(schemeAndDomain);
        HttpPost httppost = new HttpPost(buildUrl(schemeAndDomain, path, params));

        for (Map.Entry<String, String> header : headers.entrySet()) {
            httppost.addHeader(header.getKey(), header.getValue());
        }
        // An empty body sends no entity, and the request goes out without content.
        if (!TextUtils.isEmpty(body)) {
            HttpEntity entity = new StringEntity(body, "utf-8");
            httppost.setEntity(entity);
        }
        return httpClient.execute(httppost);
    }

    private static String buildUrl(String schemeAndDomain, String path, Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(schemeAndDomain);
        if (!TextUtils.isEmpty(path)) {
            stringBuilder.append(path);
        }

        if (params != null) {
            StringBuilder queryBuilder = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (queryBuilder.length() > 0) {
                    queryBuilder.append("&");
                }
                // 键为空时直接拼接原始值
                if (TextUtils.isEmpty(param.getKey()) && !TextUtils.isEmpty(param.getValue())) {
                    queryBuilder.append(param.getValue());
                }
                if (!TextUtils.isEmpty(param.getKey())) {
                    queryBuilder.append(param.getKey());
                    // A key with an empty value is sent alone with no "=".
                    if (!TextUtils.isEmpty(param.getValue())) {
                        queryBuilder.append("=");
                        queryBuilder.append(URLEncoder.encode(param.getValue(), "utf-8"));
                    }
                }
            }
            // When every entry is empty, no "?" is added.
            if (queryBuilder.length() > 0) {
                stringBuilder.append("?");
                stringBuilder.append(queryBuilder);
            }
        }

        return stringBuilder.toString();
    }

    private static HttpClient createHttpClient(String schemeAndDomain) {
        DefaultHttpClient client = com.quavatra.base.util.HttpHelper.createClient();
        // Only https URLs register a scheme on port 443; plain http uses the client's default
        // setup.
        if (schemeAndDomain.startsWith("https://")) {
            registerHttpsScheme(client);
        }
        return client;
    }

    // 注册https方案，校验证书与主机名
    private static void registerHttpsScheme(HttpClient client) {
        SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
        factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        Scheme sch = new Scheme("https", factory, 443);
        client.getConnectionManager().getSchemeRegistry().register(sch);
    }
}
