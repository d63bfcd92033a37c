/*
 * Returns the WebView default user agent when it can be read, falling back to the JVM's http.agent
 * system property.
 */
package com.quavatra.base.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

public class UserAgentUtil {

    private static String userAgent = "";
    private static String systemUserAgent = "";

    public static String getUserAgent(Context context) {
        String userAgent = getWebUserAgent(context);
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = getSystemUserAgent();
        }
        return userAgent;
    }


    private static String getWebUserAgent(Context context) {
        // getDefaultUserAgent exists only from API 17; on older versions or after any exception
        // this returns null and the fallback is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                return WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static String getSystemUserAgent() {
        // Can be null when the property is unset, so getUserAgent may return null.
        return System.getProperty("http.agent");
    }

}
