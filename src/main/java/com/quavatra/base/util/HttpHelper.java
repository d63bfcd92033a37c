/*
 * Builds Apache DefaultHttpClient instances over a ThreadSafeClientConnManager, with plain sockets
 * on port 80 and the platform SSLSocketFactory on 443. The static field keeps only the most recent
 * client.
 */
package com.quavatra.base.util;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HttpClient：https 用 4.0 式的 Scheme 注册（与系统自带的 SSLSocketFactory 兼容）
 */
public class HttpHelper {

    private static DefaultHttpClient client;

    /** 每次一个新的客户端；releaseResources 关闭最近一个 */
    public static synchronized DefaultHttpClient createClient() {
        HttpParams params = new BasicHttpParams();
        // Both values are in milliseconds: 10000 gives ten seconds to connect and ten seconds to
        // wait for data.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
        return client;
    }

    public static synchronized void releaseResources() {
        if (client != null) {
            // Shutting down the connection manager closes its pooled connections and leaves the
            // client unusable, which is why the field is then cleared.
            client.getConnectionManager().shutdown();
            client = null;
        }
    }
}
