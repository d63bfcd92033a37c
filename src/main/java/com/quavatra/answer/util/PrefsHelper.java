/*
 * Stores and reads strings in one SharedPreferences file, which is opened on first use and kept in
 * a static field.
 */
package com.quavatra.answer.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavatra.base.BaseApplication;

public class PrefsHelper {

	public static SharedPreferences prefs;

	public static void putString(String key, String value) {
		if (prefs == null) {
			prefs = BaseApplication.instance.getSharedPreferences("", Context.MODE_MULTI_PROCESS);
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is saved before this returns.
		editor.commit();
	}

	public static String getString(String key) {
		if (prefs == null) {
			prefs = BaseApplication.instance.getSharedPreferences("", Context.MODE_MULTI_PROCESS);
		}
		// A missing key reads as an empty string.
		return prefs.getString(key, "");
	}
}
