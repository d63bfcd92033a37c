package com.quavatra.base.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * 网络请求客户端
 */
public class HttpHelper {

	private static HttpClient client;

	public static HttpClient createClient() {
		client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		return client;
	}

	/**
	 * 关闭最近创建的客户端的连接
	 */
	public static void releaseResources() {
		if (client != null) {
			client.getConnectionManager().shutdown();
			client = null;
		}
	}
}
