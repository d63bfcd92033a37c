/*
 * Process-wide settings held in public static fields that other classes read and write directly,
 * with no synchronization. For example, ImageDownloader builds its picture folder from deviceId,
 * and UiUtil.dpToPx scales by screenDensity. Each field holds the empty, zero or default value
 * shown until it is assigned.
 */
package com.quavatra.base.util;

import com.quavatra.base.BannerModel;

public class AppConfig {
	
	/**
	 * Until this is assigned, UiUtil.dpToPx returns 0 for every input, e.g. (int)(100 × 0 + 0.5) =
	 * 0.
	 */
	public static float screenDensity;//屏幕密度

	public static int screenWidth;//屏幕宽度

	public static int screenHeight;//屏幕高度
	
	public static String versionName = "";
	
	public static int versionCode;
	
	public static String deviceId = "";
	
	public static String uploadUrl = "";
	
	public static BannerModel banner;
	
	public static String nickname = "";// 昵称

	public static String userName = "";// 用户名
	
	public static String channelName = "";
	
	/**
	 * While true, RedPocketManager.checkRedPocket returns at once and fetches nothing.
	 */
	public static boolean pocketEnabled = true;
	
	public static String tagList = "";
	
	public static String authToken = "";
	
	public static long lastSyncTime;// 上次同步时间
	
	public static String shareText = "";//分享文字
	
	public static int maxRetries = 5;// 最大重试次数
	
	public static int pageSize = 0;//每页加载的数量
	
	public static String redPocketTag = "";
	
	public static String appType = "1";
	
	public static String packageName = "";
	
	public static String appName = "";
	
	public static String appTag = "";
	
	public static String rDeviceId = "";// 数据目录
	
	public static String filePath = "";// 文件目录
	
	public static String BASE_DIR = "";// 根目录
	
	public static String USER_AGENT = "";
}
