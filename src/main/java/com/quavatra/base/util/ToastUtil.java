/*
 * Shows messages through one reused Toast, handing every request to BaseApplication.post instead
 * of running it on the caller's thread. Reusing the instance with setText replaces the visible
 * text instead of stacking new toasts, and enabled gates every show.
 */
package com.quavatra.base.util;

import android.widget.Toast;

import com.quavatra.base.BaseApplication;

public class ToastUtil {

    /**
     * Created when the class loads, so BaseApplication.instance must exist before ToastUtil is
     * first used; this instance keeps LENGTH_SHORT.
     */
    private static Toast toast = Toast.makeText(BaseApplication.instance, "", Toast.LENGTH_SHORT);
    private static boolean enabled = true;

    public static void showToast(final String message, final int duration) {
        BaseApplication.post(new Runnable() {
            @Override
            public void run() {
                if (!enabled) {
                    return;
                }
                if (BaseApplication.instance == null) {
                    return;
                }
                // The duration argument only takes effect here, when a new Toast is made; the
                // reused instance keeps its original duration.
                if (toast == null) {
                    toast = Toast.makeText(BaseApplication.instance, message, duration);
                    toast.show();
                } else {
                    toast.setText(message);
                    toast.show();
                }
            }
        });
    }

    public static void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    public static void enableToast() {
        enabled = true;
    }

    public static void showShortToast(String message) {
        showToast(message, Toast.LENGTH_LONG);
    }

}
