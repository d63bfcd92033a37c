/*
 * Plain stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which is not rebuilt here:
 * it serves no ad, so the app's own no-ad paths run.
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdNative {

    int NO_AD = 20001;

    void loadSplashAd(AdSlot adSlot, SplashAdListener listener, int timeout);

    interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }
}
