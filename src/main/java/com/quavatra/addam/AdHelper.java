/*
 * Shows a splash ad in a caller-supplied container, picking the Tou or Gdt network and reporting
 * the outcome through one Callback. showSplash applies a stored frequency cap, chooses a network
 * by stored weights, arms a 5-second watchdog and starts the load. A network with no ad hands over
 * once to the other. The shared callbackState records the outcome so far: the watchdog fires only
 * while it is NONE, and once it is TIMEOUT no later SDK event reaches the callback. Each shown ad
 * stores last_ad_time, which the next showSplash reads for the cap.
 */
package com.quavatra.addam;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.AppHelper;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.umeng.analytics.MobclickAgent;

import java.util.Random;

public class AdHelper {

    /**
     * Lazily created shared instance; each showSplash overwrites the fields below, so SDK events
     * from an earlier load reach the latest callback.
     */
    private static AdHelper instance;
    private Context context;
    private Callback callback;
    private ViewGroup adContainer;
    /**
     * Reset to NONE by each showSplash; once the watchdog sets TIMEOUT, every other writer skips,
     * so it holds until the next showSplash.
     */
    private CallbackEnum callbackState = CallbackEnum.NONE;

    public static AdHelper getInstance() {
        if (instance == null) {
            instance = new AdHelper();
        }
        return instance;
    }

    /**
     * 加载启动广告
     */
    public void showSplash(ViewGroup adContainer, Callback callback) {
        // Resetting first lets a new call report even after an earlier TIMEOUT.
        this.callbackState = CallbackEnum.NONE;
        this.callback = callback;
        this.adContainer = adContainer;
        // loadGdtSplash casts this context to Activity, so the container must belong to an
        // Activity.
        context = adContainer.getContext();
        String lastAdTime = AppHelper.getString("last_ad_time");
        String delayTime = AppHelper.getString("delay_time");
        // last_ad_time holds epoch milliseconds and delay_time holds minutes. With "30" the window
        // is 30*60*1000 = 1,800,000 ms; an ad shown 600,000 ms ago falls inside it, so "noAd" is
        // reported and nothing loads. Non-numeric values throw NumberFormatException.
        if (!TextUtils.isEmpty(lastAdTime) && !TextUtils.isEmpty(delayTime)) {
            long time = Long.parseLong(lastAdTime);
            int delay = Integer.parseInt(delayTime);
            if (System.currentTimeMillis() - time <= delay * 60 * 1000) {
                if (this.callback != null) {
                    this.callback.onResult("noAd", "noAd", -1024);
                }
                return;
            }
        }
        // Only the first character counts, so "35" gives weight 3; empty gives 0 and a non-digit
        // throws.
        int touweight = 0;
        String toutiao_splash = AppHelper.getString("tou_channel");
        if (!TextUtils.isEmpty(toutiao_splash)) {
            touweight = Integer.parseInt(toutiao_splash.substring(0, 1));
        }
        int gdtweight = 0;
        String gdt_splash = AppHelper.getString("gdt_channel");
        if (!TextUtils.isEmpty(gdt_splash)) {
            gdtweight = Integer.parseInt(gdt_splash.substring(0, 1));
        }
        int weightSum = touweight + gdtweight;
        if (weightSum != 0) {
            Random random = new Random();
            // randomNum is uniform in 1..weightSum*10 and Tou wins at or below touweight*10, so
            // Tou's share is touweight/weightSum. Weights 3 and 1 give 1..40, with 1..30 (75%)
            // going to Tou.
            int randomNum = random.nextInt(weightSum * 10) + 1;
            // Posted before loading so its 5000 ms also cover any fallback; it reports "onNoAD"
            // only while callbackState is still NONE, so a shown ad, which sets SHOW, keeps it
            // from reporting.
            BaseApplication.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (callbackState == CallbackEnum.NONE) {
                        if (AdHelper.this.callback != null) {
                            callbackState = CallbackEnum.TIMEOUT;
                            AdHelper.this.callback.onResult("onNoAD", "onNoAD", -1024);
                        }
                    }
                }
            }, 5000L);

            if (randomNum <= touweight * 10) {
                // 0 marks a first attempt: a failing loader called with 0 hands over to the other
                // with 1, and one called with 1 reports the error, so at most one fallback runs.
                loadTouSplash(0);
            } else {
                loadGdtSplash(0);
            }
        } else if (this.callback != null) {
            this.callback.onResult("onNoAD", "onNoAD", -1024);
        }

    }


    private void loadGdtSplash(final int isTou) {
        String packageName = context.getPackageName();
        // For any other package posId stays empty and AdIds.gdtAppId keeps its previous value.
        String posId = "";
        if ("com.quavatra.bill".equals(packageName)) {
            posId = "YOUR_GDT_SPLASH_POS_ID_BILL";
            AdIds.gdtAppId = "YOUR_GDT_APP_ID_BILL";
        } else if ("com.quavatra.girlscalendar".equals(packageName)) {
            posId = "YOUR_GDT_SPLASH_POS_ID_GIRLS_CALENDAR";
            AdIds.gdtAppId = "YOUR_GDT_APP_ID_GIRLS_CALENDAR";
        } else if ("com.quavatra.anquanqi".equals(packageName)) {
            posId = "YOUR_GDT_SPLASH_POS_ID_ANQUANQI";
            AdIds.gdtAppId = "YOUR_GDT_APP_ID_ANQUANQI";
        } else if ("com.quavatra.yima".equals(packageName)) {
            posId = "YOUR_GDT_SPLASH_POS_ID_YIMA";
            AdIds.gdtAppId = "YOUR_GDT_APP_ID_YIMA";
        }

        // 3000 is passed as SplashAD's fetch delay.
        SplashAD splash = new SplashAD(((Activity) context), adContainer, AdIds.gdtAppId, posId, new SplashADListener() {
            @Override
            public void onADDismissed() {
                if (callbackState != CallbackEnum.TIMEOUT) {
                    if (callback != null) {
                        callbackState = CallbackEnum.CLOSE;
                        AdHelper.this.callback.onResult("gdtSplash", "closed", -1024);
                    }
                }
            }

            @Override
            public void onNoAD(AdError error) {
                // The watchdog keeps running across the switch to Tou.
                if (isTou == 1) {
                    if (callbackState != CallbackEnum.TIMEOUT) {
                        if (callback != null) {
                            callbackState = CallbackEnum.ERROR;
                            AdHelper.this.callback.onResult("gdtSplash", "onNoAD code = " + error.getErrorCode(), -1024);
                        }
                    }
                } else {
                    loadTouSplash(1);
                }
            }

            @Override
            public void onADPresent() {
                MobclickAgent.onEvent(AdHelper.this.context, "gdt_splash_show");
                // Recorded even after a TIMEOUT, so the frequency cap still counts this show; no
                // callback is made here.
                AppHelper.putString("last_ad_time", "" + System.currentTimeMillis());
                if (callbackState != CallbackEnum.TIMEOUT) {
                    callbackState = CallbackEnum.SHOW;
                }
            }

            @Override
            public void onADClicked() {
                MobclickAgent.onEvent(AdHelper.this.context, "ad_cilck");
                if (callbackState != CallbackEnum.TIMEOUT) {
                    if (callback != null) {
                        callbackState = CallbackEnum.CLICK;
                        AdHelper.this.callback.onResult("gdtSplash", "click", -1024);
                    }
                }
            }

            @Override
            public void onADExposure() {
            }

            @Override
            public void onADTick(long millisUntilFinished) {
            }
        }, 3000);
    }

    /**
     * 加载 穿山甲
     */
    private void loadTouSplash(final int isTou) {
        // step2:创建TTAdNative对象
        String packageName = context.getPackageName();
        // Read from AdIds, which TtAdSdkWrapper.buildConfig may have set from stored values; empty
        // for any other package.
        String splashId = "";
        if ("com.quavatra.bill".equals(packageName)) {
            splashId = AdIds.touSplashIdBill;
        } else if ("com.quavatra.girlscalendar".equals(packageName)) {
            splashId = AdIds.touSplashIdGirlsCalendar;
        } else if ("com.quavatra.anquanqi".equals(packageName)) {
            splashId = AdIds.touSplashIdAnquanqi;
        } else if ("com.quavatra.yima".equals(packageName)) {
            splashId = AdIds.touSplashIdYima;
        }

        // getAdManager throws RuntimeException until TtAdSdkWrapper.init has run, so
        // AdSdkInitializer.init must precede any Tou load.
        TTAdNative mTTAdNative = TtAdSdkWrapper.getAdManager().createAdNative(context);
        //step3:创建广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(splashId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1536)
                .build();
        //step4:请求广告
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            @MainThread
            public void onError(int code, String message) {
                if (isTou == 1) {
                    if (callbackState != CallbackEnum.TIMEOUT) {
                        if (callback != null) {
                            callbackState = CallbackEnum.ERROR;
                            AdHelper.this.callback.onResult("touSplash", "onNoAD code = " + code, -1024);
                        }
                    }
                } else {
                    loadGdtSplash(1);
                }
            }

            // Fires when the 2000 ms passed to loadSplashAd runs out; unlike onError it never
            // falls back to Gdt.
            @Override
            @MainThread
            public void onTimeout() {
                if (callbackState != CallbackEnum.TIMEOUT) {
                    if (callback != null) {
                        callbackState = CallbackEnum.ERROR;
                        AdHelper.this.callback.onResult("touSplash", "onNoAD", -1024);
                    }
                }
            }

            @Override
            @MainThread
            public void onSplashAdLoad(TTSplashAd ad) {

                // No callback or state change here, so the watchdog reports "onNoAD" when its 5
                // seconds end if nothing else happens.
                if (ad == null) {
                    return;
                }
                //获取SplashView
                View view = ad.getSplashView();
                //把SplashView 添加到ViewGroup中
                adContainer.removeAllViews();
                // The container was cleared just above, so only this splash view is shown.
                adContainer.addView(view);

                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        MobclickAgent.onEvent(AdHelper.this.context, "tou_ad_cilck");
                        if (callbackState != CallbackEnum.TIMEOUT) {
                            if (callback != null) {
                                callbackState = CallbackEnum.CLICK;
                                AdHelper.this.callback.onResult("touSplash", "click", -1024);
                            }
                        }
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        MobclickAgent.onEvent(AdHelper.this.context, "tou_splash_show");
                        // Same bookkeeping as the Gdt onADPresent: feeds the frequency cap and
                        // keeps the watchdog from reporting.
                        AppHelper.putString("last_ad_time", "" + System.currentTimeMillis());
                        if (callbackState != CallbackEnum.TIMEOUT) {
                            callbackState = CallbackEnum.SHOW;
                        }
                    }

                    @Override
                    public void onAdSkip() {
                        if (callbackState != CallbackEnum.TIMEOUT) {
                            if (callback != null) {
                                callbackState = CallbackEnum.CLOSE;
                                AdHelper.this.callback.onResult("touSplash", "closed", -1024);
                            }
                        }
                    }

                    @Override
                    public void onAdTimeOver() {
                        // The countdown ending is reported exactly like a skip, as "closed".
                        onAdSkip();
                    }
                });
            }

        }, 2000);
    }


    /**
     * ad names the source ("gdtSplash", "touSplash", or "noAd"/"onNoAD" when none shows) and
     * action holds the event text; every call in AdHelper passes errCode -1024.
     */
    public interface Callback {
        void onResult(String ad, Object action, int errCode);
    }

    /**
     * Only NONE lets the watchdog fire and only TIMEOUT blocks other updates; the rest just record
     * the last event.
     */
    private enum CallbackEnum {
        TIMEOUT, SHOW, CLICK, ERROR, CLOSE, NONE
    }
}
