/*
 * Initializes the Tou ad SDK once per process and hands out its TTAdManager. init builds the
 * config from AdIds and stored settings for the running package, then sets sInit. getAdManager
 * throws until that has happened, so AdHelper depends on init running first.
 */
package com.quavatra.addam;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.quavatra.base.util.AppHelper;
import com.quavatra.lib_ad.R;

public class TtAdSdkWrapper {

    /**
     * Set once TTAdSdk.init returns; later init calls are ignored whatever context they pass.
     */
    private static boolean sInit;

    public static TTAdManager getAdManager() {
        if (!sInit) {
            throw new RuntimeException("TTAdSdk is not init, please check.");
        }
        return TTAdSdk.getAdManager();
    }

    public static void init(Context context) {
        doInit(context);
    }

    private static void doInit(Context context) {
        if (!sInit) {
            TTAdSdk.init(context, buildConfig(context));
            sInit = true;
        }
    }

    private static TTAdConfig buildConfig(Context context) {
        // An unknown package keeps the bill app ID and gets no stored override.
        String toutiao_appid = AdIds.touAppIdBill;

        if ("com.quavatra.bill".equals(context.getPackageName())) {
            toutiao_appid = AdIds.touAppIdBill;
            // A non-empty stored app ID replaces the built-in one and also pulls the splash and
            // banner IDs from storage into AdIds, where AdHelper.loadTouSplash reads the splash
            // ID.
            final String tmpToutiaoApp = AppHelper.getString("toutiao_appid");
            if (!TextUtils.isEmpty(tmpToutiaoApp)) {
                toutiao_appid = tmpToutiaoApp;
                AdIds.touSplashIdBill = AppHelper.getString("toutiao_splash");
                AdIds.touBannerIdBill = AppHelper.getString("toutiao_banner");
            }
        } else if ("com.quavatra.girlscalendar".equals(context.getPackageName())) {
            toutiao_appid = AdIds.touAppIdGirlsCalendar;
            final String tmpToutiaoApp = AppHelper.getString("toutiao_appid");
            if (!TextUtils.isEmpty(tmpToutiaoApp)) {
                toutiao_appid = tmpToutiaoApp;
                AdIds.touSplashIdGirlsCalendar = AppHelper.getString("toutiao_splash");
                AdIds.touBannerIdGirlsCalendar = AppHelper.getString("toutiao_banner");
            }
        } else if ("com.quavatra.anquanqi".equals(context.getPackageName())) {
            toutiao_appid = AdIds.touAppIdAnquanqi;
            // This package reads tou_appid, tou_splash_id and tou_banner_id instead of the
            // toutiao_* keys the other three use.
            final String tmpToutiaoApp = AppHelper.getString("tou_appid");
            if (!TextUtils.isEmpty(tmpToutiaoApp)) {
                toutiao_appid = tmpToutiaoApp;
                AdIds.touSplashIdAnquanqi = AppHelper.getString("tou_splash_id");
                AdIds.touBannerIdAnquanqi = AppHelper.getString("tou_banner_id");
            }
        } else if ("com.quavatra.yima".equals(context.getPackageName())) {
            toutiao_appid = AdIds.touAppIdYima;
            final String tmpToutiaoApp = AppHelper.getString("toutiao_appid");
            if (!TextUtils.isEmpty(tmpToutiaoApp)) {
                toutiao_appid = tmpToutiaoApp;
                AdIds.touSplashIdYima = AppHelper.getString("toutiao_splash");
                AdIds.touBannerIdYima = AppHelper.getString("toutiao_banner");
            }
        }


        // Only appId and appName vary by package; appName comes from the app_name string resource
        // and the other builder values are fixed.
        return new TTAdConfig.Builder()
                .appId(toutiao_appid)
                .useTextureView(true) //使用TextureView控件播放视频
                .appName(context.getResources().getString(R.string.app_name))
                .titleBarTheme(1)
                .allowShowNotify(true) //是否允许sdk展示通知栏提示
                .allowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
                .directDownloadNetworkType(4, 3) //允许直接下载的网络状态集合
                .supportMultiProcess(false)//是否支持多进程，true支持
                .build();
    }
}
