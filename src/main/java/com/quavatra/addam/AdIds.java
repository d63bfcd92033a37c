/*
 * Public, mutable static ad IDs, one set per app package; AdHelper reads them, and AdHelper and
 * TtAdSdkWrapper overwrite some at runtime.
 */
package com.quavatra.addam;

public final class AdIds {

    // 运行时按包名设置
    public static String gdtAppId = "";

    /**
     * TtAdSdkWrapper.buildConfig may replace the running package's splash and banner IDs with
     * stored values.
     */
    public static String touAppIdBill = "YOUR_TOU_APP_ID_BILL";
    public static String touSplashIdBill = "YOUR_TOU_SPLASH_ID_BILL";
    public static String touBannerIdBill = "YOUR_TOU_BANNER_ID_BILL";


    public static String touAppIdGirlsCalendar = "YOUR_TOU_APP_ID_GIRLS_CALENDAR";
    public static String touSplashIdGirlsCalendar = "YOUR_TOU_SPLASH_ID_GIRLS_CALENDAR";
    public static String touBannerIdGirlsCalendar = "YOUR_TOU_BANNER_ID_GIRLS_CALENDAR";


    public static String touAppIdAnquanqi = "YOUR_TOU_APP_ID_ANQUANQI";
    public static String touSplashIdAnquanqi = "YOUR_TOU_SPLASH_ID_ANQUANQI";
    public static String touBannerIdAnquanqi = "YOUR_TOU_BANNER_ID_ANQUANQI";


    public static String touAppIdYima = "YOUR_TOU_APP_ID_YIMA";
    public static String touSplashIdYima = "YOUR_TOU_SPLASH_ID_YIMA";
    public static String touBannerIdYima = "YOUR_TOU_BANNER_ID_YIMA";
}
