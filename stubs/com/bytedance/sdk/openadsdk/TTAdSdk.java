/*
 * Plain stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which is not rebuilt here:
 * it serves no ad, so the app's own no-ad paths run.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdSdk {

    /**
     * Does nothing here, unlike Pangle's init, which sets up the SDK.
     */
    public static void init(Context context, TTAdConfig adConfig) {
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager() {
            @Override
            public TTAdNative createAdNative(Context context) {
                return new TTAdNative() {
                    // Slot and timeout are ignored: every load posts onError with NO_AD, where
                    // Pangle's SDK would fetch a splash ad.
                    @Override
                    public void loadSplashAd(AdSlot adSlot, final SplashAdListener listener, int timeout) {
                        // 没有广告：在主线程回调错误
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(NO_AD, "no ad");
                            }
                        });
                    }
                };
            }
        };
    }
}
