/*
 * Shared helpers for the horoscope tests. resetPrefs must run before each test, waitFor pumps the
 * main looper until a condition holds, and cached and shown let assertions compare the screen with
 * the JSON that FortuneApi stored. setNetwork switches the shadow connectivity between Wi-Fi and
 * none.
 */
package com.quavatra.starts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.quavatra.base.util.AppHelper;
import com.quavatra.starts.fortune.FortuneApi;
import com.quavatra.starts.prefs.SharedPrefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

/** Test helpers for the horoscope screens: fresh prefs, waiting for FortuneApi, the network switch. */
public final class StarsTesting {

    /** The prefs handles are static and would outlive the test's application. */
    public static void resetPrefs() {
        // Nulling both handles makes each class build them again against the current application.
        SharedPrefs.preferences = null;
        AppHelper.prefs = null;
    }

    /** Idles the main looper until the background fetch has posted its result. */
    public static void waitFor(BooleanSupplier done) {
        // The deadline is 20 seconds. Like the forum waitFor, it returns without throwing on
        // timeout and leaves the failure to the assertions.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle delivers work posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The day's cached body for a period suffix ("_today", "" for the week, ...), or null. */
    public static JSONObject cached(String suffix) {
        // The key is the current date followed by the suffix, so "_today" reads today's daily
        // entry. An empty body means nothing is cached yet and gives null.
        String body = SharedPrefs.getValue(RuntimeEnvironment.getApplication(), FortuneApi.currentDate() + suffix);
        try {
            return body.isEmpty() ? null : new JSONObject(body);
        } catch (JSONException e) {
            // A cached body that is not valid JSON fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    /** Whether the period page holding this view has been filled and shown. */
    public static boolean shown(View root, int id) {
        View v = root.findViewById(id);
        // The parent's visibility is checked, not the view's, because the page container is what
        // becomes visible once it is filled.
        return v != null && ((View) v.getParent()).getVisibility() == View.VISIBLE;
    }

    public static void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // true installs a connected Wi-Fi network; false sets no active network, so the app sees
        // itself offline.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
