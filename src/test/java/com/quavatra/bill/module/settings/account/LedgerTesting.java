/*
 * Shared steps for the ledger tests: reset state and build the main screen, log a QQ user in,
 * follow a started intent to its screen, and run the main looper. open relies on the clicked view
 * having started an activity. waitFor alternates real sleeps with looper runs, so both background
 * threads and main-thread callbacks make progress.
 */
package com.quavatra.bill.module.settings.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.quavatra.base.db.DbUtils;
import com.quavatra.base.util.AppHelper;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Shared steps of the ledger, Excel and VIP tests. */
public class LedgerTesting {

    /** Fresh prefs, tables and settings cache; returns the main screen. */
    public static BillMainActivity start() {
        AppHelper.prefs = null;
        AppHelper.todayPrefs = null;
        DbUtils.deleteAll(BillModel.class);
        DbUtils.deleteAll(AccountModel.class);
        BillMainActivity main = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        idle();
        return main;
    }

    public static AVUser login(String openId) {
        // The callback does nothing; the current user is read after the main looper has been idled
        // instead.
        AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth("token", "0", "qq", openId), new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser user, AVException e) {
            }
        });
        idle();
        AVUser user = AVUser.getCurrentUser();
        UserSettingStore.saveSettings(user, null);
        return user;
    }

    /** Clicks a row of the Settings tab and opens the screen it starts. */
    public static <T extends Activity> T openFromSettings(BillMainActivity main, int rowId, Class<T> screen) {
        main.getSettingView().findViewById(rowId).performClick();
        return open(main, screen);
    }

    /** Opens the screen that the given activity started last. */
    public static <T extends Activity> T open(Activity from, Class<T> screen) {
        // Idles first, so the work posted by the click that starts the screen has run.
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when nothing was started or another screen was; the intent is consumed either way.
        assertTrue(intent != null && screen.getName().equals(intent.getComponent().getClassName()));
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        // Runs only the tasks already due on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on TaskExecutor's threads, running the main looper meanwhile. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 200 rounds of a 25 ms sleep followed by a looper run, about 5 s in all; the
        // last check fails the test if done never became true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
