/*
 * Static helpers that read and write strings in a single SharedPreferences file named "Star". Each
 * method opens that file on first use and stores it in the shared static field, so the Context of
 * later calls is never used. Writes are committed synchronously.
 */
package com.quavatra.starts.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * sp存取工具
 * 
 */
public class SharedPrefs {
    public static SharedPreferences preferences;

    /**
     * 首次调用时初始化并清空
     *
     * @param context
     */
    public static void clear(Context context) {
        // Clearing happens only on the call that opens the file; once preferences is set, further
        // calls do nothing.
        if (preferences == null) {
            preferences = context
                    .getSharedPreferences("Star", Context.MODE_MULTI_PROCESS);
            preferences.edit().clear().commit();
        }
    }

    /**
     * 清空全部缓存（每次调用都清空）
     *
     * @param context
     */
    public static void clearAll(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("Star",
                    Context.MODE_MULTI_PROCESS);
        }
        // Unlike clear, this empties the file on every call.
        preferences.edit().clear().commit();
    }

    /**
     * 设置指定key的值
     *
     * @param context
     * @param key
     * @param value
     */
    public static void putValue(Context context, String key, String value) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("Star",
                    Context.MODE_MULTI_PROCESS);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * 获取指定key的值
     *
     * @param context
     * @param key
     * @return
     */
    public static String getValue(Context context, String key) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("Star",
                    Context.MODE_MULTI_PROCESS);
        }
        // A missing key yields an empty string, never null.
        return preferences.getString(key, "");
    }

}
