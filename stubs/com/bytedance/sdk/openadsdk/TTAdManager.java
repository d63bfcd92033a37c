/*
 * Plain stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which is not rebuilt here:
 * it serves no ad, so the app's own no-ad paths run.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public interface TTAdManager {
    TTAdNative createAdNative(Context context);
}
