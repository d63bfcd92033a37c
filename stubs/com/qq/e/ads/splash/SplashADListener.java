/*
 * Plain stand-in for the GDT ad SDK (com.qq.e), which is not rebuilt here:
 * it serves no ad, so the app's own no-ad paths run.
 */
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
    void onADDismissed();

    void onNoAD(AdError error);

    void onADPresent();

    void onADClicked();

    void onADExposure();

    void onADTick(long millisUntilFinished);
}
