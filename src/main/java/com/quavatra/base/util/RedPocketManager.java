/*
 * Decides whether to fetch a remote per-version config and stores its red_pocket entry.
 * checkRedPocket returns early when AppConfig.pocketEnabled is true, when today's stored
 * pocket_times count exceeds 1, or when the pocket_time stamp is under 15 minutes old. Otherwise
 * it clears red_pocket and downloads a JSON array on TaskExecutor. If the entry matching
 * AppConfig.versionName has a red_pocket value containing redPocketTag, that value is saved. A
 * "success" result is posted through BaseApplication.post whether or not the request worked.
 */
package com.quavatra.base.util;

import android.text.TextUtils;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.ResultCallback;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RedPocketManager {
	
	public static void checkRedPocket(final ResultCallback callback) {
		try {
			//已启用则不检查
			if(AppConfig.pocketEnabled) {
				return;
			}
			String pocketTime = AppHelper.getString("pocket_time");
			String dateStr = AppHelper.getString("pocket_date");
			String currentDate = DateUtil.formatDate(System.currentTimeMillis());
			//判断是不是今天
			if(TextUtils.isEmpty(dateStr) || !currentDate.equals(dateStr)){
				AppHelper.putString("pocket_times", "");
			}
			//当天次数超过1次则不下载
			String pocketTimes = AppHelper.getString("pocket_times");
			if(!TextUtils.isEmpty(pocketTimes) && Integer.parseInt(pocketTimes) > 1) {
				return;
			}
			//距上次记录不足15分钟则不下载
			if(!TextUtils.isEmpty(pocketTime) && System.currentTimeMillis() - Long.parseLong(pocketTime) < 15 * 60 * 1000) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//下载check文件，版本匹配且含red_pocket字段时保存
		AppHelper.putString("red_pocket", "");
		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// The file name combines the package name and versionName as
				// check_<versionName>.txt.
				String check = "http://conf.appvendor.example/app/android/" + BaseApplication.instance.getPackageName() + "/" + "check_" + AppConfig.versionName + ".txt";
				HttpGet request = new HttpGet(check);
				HttpClient client = HttpHelper.createClient();
				try{
					HttpResponse response = client.execute(request);
					String result =	EntityUtils.toString(response.getEntity(),"utf-8");
					JSONArray array = new JSONArray(result);
					for(int i=0; i<array.length(); i++){
						JSONObject json = array.getJSONObject(i);
						String version = json.getString("version");
						if(AppConfig.versionName.equals(version)){
							//当前版本匹配到了
							if(json.has("red_pocket")){
								String redPocket = json.getString("red_pocket");
								if(redPocket.contains(AppConfig.redPocketTag))
									AppHelper.putString("red_pocket", json.getString("red_pocket"));//保存红包信息
							}
							// Only the first entry whose version matches is considered.
							break;
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// The connection manager is shut down after both success and failure.
				if (client.getConnectionManager() != null) {
					client.getConnectionManager().shutdown();
				}
				BaseApplication.post(new Runnable() {
					@Override
					public void run() {
						if(callback != null){
							callback.onResult("success");
						}
					}
				});
			}
		});
	}

}
