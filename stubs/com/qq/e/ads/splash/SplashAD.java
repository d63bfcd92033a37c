/*
 * Plain stand-in for the GDT ad SDK (com.qq.e), which is not rebuilt here:
 * it serves no ad, so the app's own no-ad paths run.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {

    public static final int NO_AD = 5004;

    /**
     * Nothing is fetched and fetchDelay is ignored: onNoAD is always posted, unlike GDT's
     * SplashAD, which requests an ad and shows it in the container.
     */
    public SplashAD(Activity activity, ViewGroup container, String appId, String posId, final SplashADListener listener,
            int fetchDelay) {
        // 没有广告：在主线程回调
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(new AdError(NO_AD, "no ad"));
            }
        });
    }
}
