/*
 * Base Application. At startup it publishes itself as a static instance, enables toasts, refreshes
 * the sensitive-word list and records the package version in AppConfig. Subclasses supply the
 * channel, app key, database hooks and login flow. The static post methods hand runnables to a
 * shared Handler.
 */
package com.quavatra.base;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.j256.ormlite.support.ConnectionSource;
import com.quavatra.base.listener.StatusCallback;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.filter.SensitiveWordFilter;
import com.tencent.mm.sdk.openapi.IWXAPI;

public abstract class BaseApplication extends Application {

	public static BaseApplication instance;
	public static IWXAPI wxApi;
	/**
	 * A no-argument Handler binds to the looper of the thread that initializes this class, so post
	 * and postDelayed run their work on that thread.
	 */
	private static Handler mainHandler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so the static instance is ready for the steps after it and for helpers
		// such as PrefsHelper and RequestSigner.
		instance = this;
		ToastUtil.enableToast();
		SensitiveWordFilter.updateWords();
		try {
			PackageInfo packageInfo = instance.getPackageManager().getPackageInfo(getPackageName(), 0);
            AppConfig.versionName = packageInfo.versionName;
            AppConfig.versionCode = packageInfo.versionCode;
        } catch (Exception e) {
        	// If the package lookup fails, fixed fallback version values are recorded instead.
        	AppConfig.versionName = "1.1.0";
        	AppConfig.versionCode = 2;
            e.printStackTrace();
        }
	}
	
	public abstract String getChannel();
	public abstract String getAppKey();
	public abstract int getDbVersion();
	public abstract void onCreateDb(SQLiteDatabase db, ConnectionSource connectionSource);
	public abstract void onUpgradeDb(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion);
	public abstract void initLogin(Activity activity, StatusCallback statusCallback);
	
	public static void post(Runnable runnable) {
		mainHandler.post(runnable);
	}
	public static void postDelayed(Runnable runnable, long millis){
		mainHandler.postDelayed(runnable, millis);
	}
}
