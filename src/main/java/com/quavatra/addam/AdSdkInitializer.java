/*
 * Initializes TtAdSdkWrapper, which must happen before any Tou splash load.
 */
package com.quavatra.addam;

import android.app.Application;

public class AdSdkInitializer {

    public static void init(Application app) {
        TtAdSdkWrapper.init(app);
    }
}
