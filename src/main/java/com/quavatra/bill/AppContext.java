/*
 * Starts the app process by setting the shared AppConfig paths, names and screen values, running
 * the base application's setup in between, recording today's date, and then starting the image
 * loader, skin, ad, account and commerce modules in a fixed order. It also creates the ORMLite
 * tables when the database is first created. It gives other code a main-thread Handler and a
 * static reference to the application.
 */
package com.quavatra.bill;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.avos.avoscloud.AVOSCloud;
import com.beldenia.commerce.module.model.order.CommerceOrderedModel;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.beldenia.commerce.CommerceManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.StatusCallback;
import com.quavatra.addam.AdSdkInitializer;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.UserAgentUtil;
import com.quavatra.bill.module.bill.account.AccountManager;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.settings.SettingMainView;
import com.quavatra.bill.module.settings.category.CategoryModel;
import com.quavatra.forum.db.ReadRecord;
import com.quavatra.forum.db.VoteRecord;
import com.quavatra.forum.model.AppNotificationModel;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zhy.changeskin.SkinManager;

import java.io.File;
import java.util.Calendar;

/**
 * 记账本的Application
 */
public class AppContext extends BaseApplication {

	/**
	 * Bound to the main looper, so everything posted through post2 runs on the UI thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	private static AppContext app;

	/** 共享日历，调用方会改动它 */
	public static Calendar calendar = Calendar.getInstance();
	/** 今天，month从0开始 */
	public static int year, month, dayOfMonth;

	@Override
	public void onCreate() {
		// Set first so getApp returns this instance to anything the rest of onCreate starts.
		app = this;
		// 目录需在父类onCreate（敏感词更新）之前设好
		File dir = new File(Environment.getExternalStorageDirectory(), "quavatra/" + getPackageName());
		dir.mkdirs();
		// The four path settings all get the same directory with a trailing slash, so callers can
		// append file names directly, as ImageUtils does for picDir.
		AppConfig.deviceId = dir.getAbsolutePath() + "/";
		AppConfig.rDeviceId = AppConfig.deviceId;
		AppConfig.filePath = AppConfig.deviceId;
		AppConfig.BASE_DIR = AppConfig.deviceId;
		AppConfig.packageName = getPackageName();
		AppConfig.appName = getString(R.string.app_name);
		AppConfig.appTag = getString(R.string.app_name);
		AVOSCloud.initialize(this, "", "");
		// Runs after the paths are set and after AVOSCloud.initialize, and before the user agent,
		// screen values and modules below are set up.
		super.onCreate();
		AppConfig.USER_AGENT = UserAgentUtil.getUserAgent(this);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		AppConfig.screenWidth = metrics.widthPixels;
		AppConfig.screenHeight = metrics.heightPixels;
		AppConfig.screenDensity = metrics.density;
		Calendar today = Calendar.getInstance();
		// Read once at startup, so they keep the launch day if the process stays alive past
		// midnight; nothing in this class updates them later.
		year = today.get(Calendar.YEAR);
		month = today.get(Calendar.MONTH);
		dayOfMonth = today.get(Calendar.DAY_OF_MONTH);
		wxApi = WXAPIFactory.createWXAPI(this, getAppKey());
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		SkinManager.getInstance().init(this);
		AdSdkInitializer.init(this);
		AccountManager.loadSelectedAccount();
		CommerceManager.init(this);
	}

	public static Context getApp() {
		return app;
	}

	/** 切到主线程执行 */
	public static void post2(Runnable runnable) {
		// Queues the runnable even when called on the main thread, so it always runs after the
		// current call returns.
		handler.post(runnable);
	}

	@Override
	public String getChannel() {
		return "quavatra_bill";
	}

	@Override
	public String getAppKey() {
		return "1106000000";
	}

	@Override
	public int getDbVersion() {
		return 1;
	}

	@Override
	public void onCreateDb(SQLiteDatabase db, ConnectionSource connectionSource) {
		// All tables share one try block, so an exception stops the remaining ones from being
		// created; createTableIfNotExists leaves existing tables alone.
		try {
			TableUtils.createTableIfNotExists(connectionSource, BillModel.class);
			TableUtils.createTableIfNotExists(connectionSource, AccountModel.class);
			TableUtils.createTableIfNotExists(connectionSource, CategoryModel.class);
			TableUtils.createTableIfNotExists(connectionSource, ReadRecord.class);
			TableUtils.createTableIfNotExists(connectionSource, VoteRecord.class);
			TableUtils.createTableIfNotExists(connectionSource, AppNotificationModel.class);
			TableUtils.createTableIfNotExists(connectionSource, CommerceOrderedModel.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgradeDb(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

	@Override
	public void initLogin(Activity activity, StatusCallback statusCallback) {
		// The login dialog reports its result through statusCallback.
		SettingMainView.showLoginDialog(activity, statusCallback);
	}
}
