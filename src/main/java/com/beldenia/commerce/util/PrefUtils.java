/*
 * Reads and writes long values in the shared preferences file named commerce.
 */
package com.beldenia.commerce.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {

    public static SharedPreferences prefs;
    public static SharedPreferences secondaryPrefs;

    public static long getLongPref(Context context, String pref) {
        // The first call's context opens the file and caches it in a static field; later contexts
        // are ignored.
        if (prefs == null) {
            prefs = context.getSharedPreferences("commerce",
                    Context.MODE_MULTI_PROCESS);
        }
        // Missing keys read as 0.
        return prefs.getLong(pref, 0);
    }

    public static void putLongPref(Context context, String pref, long value) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("commerce",
                    Context.MODE_MULTI_PROCESS);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(pref, value);
        // commit writes synchronously before returning.
        editor.commit();
    }
}
