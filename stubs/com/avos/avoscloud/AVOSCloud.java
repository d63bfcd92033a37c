// Stands in for LeanCloud's SDK: opens the local store; callbacks go to the main thread.
package com.avos.avoscloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class AVOSCloud {
    private static Context context;

    /** Opens the store of this app's files folder; called once at the app's start. */
    public static void initialize(Context ctx, String appId, String clientKey) {
        // appId and clientKey are ignored, since everything stays in a local store; LeanCloud uses
        // them to reach its servers.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        LocalStore.open(new File(context.getFilesDir(), "avoscloud.json"));
        AVUser.forgetCurrent();
    }

    /** Where AVFile bytes live: the property avos.files.dir, else files/avfiles. */
    static File filesDir() {
        String dir = System.getProperty("avos.files.dir");
        if (dir != null && dir.length() > 0) {
            return new File(dir);
        }
        if (context == null) {
            throw new IllegalStateException("AVOSCloud.initialize was not called");
        }
        return new File(context.getFilesDir(), "avfiles");
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
