// Stand-in for the gesturelock library (com.syd.oden.gesturelock, not served): where the pattern
// is kept (the app's SharedPreferences file "gesture_lock").
package com.syd.oden.gesturelock.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class GestureLockState {

    private static final String KEY = "password";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gesture_lock", Context.MODE_PRIVATE);
    }

    public static boolean isPasswordSet(Context context) {
        return !TextUtils.isEmpty(getPassword(context));
    }

    static String getPassword(Context context) {
        return prefs(context).getString(KEY, "");
    }

    static void setPassword(Context context, String password) {
        prefs(context).edit().putString(KEY, password).apply();
    }
}
