package com.quavatra.answer.util;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.AppHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import com.quavatra.base.util.HttpHelper;

public class RequestSigner {

	public static RequestSigner instance;
	public static RequestSigner getInstance() {
		if (instance == null) {
			instance = new RequestSigner();
		}
		return instance;
	}
	private static long serverTimeMillis;
	private static long fetchedAtMillis;

	public String fetchServerTime() {
		if (serverTimeMillis !=0 && fetchedAtMillis != 0) {
			long currentTimeMillis = System.currentTimeMillis();
			if ((currentTimeMillis - fetchedAtMillis) < 3600 * 1000) {
				long curTime = serverTimeMillis + currentTimeMillis - fetchedAtMillis;
				return String.valueOf(curTime);
			}
		}
		HttpPost request = new HttpPost("http://api.timeserver.example/getServerTime.action");
		DefaultHttpClient client = HttpHelper.createClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 4000);
		client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String entity = EntityUtils.toString(response.getEntity());
				try {
					serverTimeMillis = Long.parseLong(entity);
					fetchedAtMillis = System.currentTimeMillis();
				} catch (Exception e) {
					serverTimeMillis = System.currentTimeMillis();
					fetchedAtMillis = System.currentTimeMillis();
					e.printStackTrace();
				}
				return entity;
			}
		} catch (NoHttpResponseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "0";
	}

	public String buildSignedQuery(String query) {
		String urlApedQuery = "";
		try {
			String servertime = getInstance().fetchServerTime();
			String sign = DigestUtil.signWith(query, servertime, "UTF-8");
			String encodedQuery = URLEncoder.encode(query, "UTF-8");
			urlApedQuery = encodedQuery + "&sign=" + sign + "&time="+servertime+"&platform=android&mac="+AppHelper.getMacAddress(BaseApplication.instance);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return urlApedQuery;
	}

}
