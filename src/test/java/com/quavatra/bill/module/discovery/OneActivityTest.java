/*
 * Opens OneActivity in GMT+8 with fresh prefs and checks its ten daily cards. Yesterday's card is
 * checked against the image and text files cached under AppConfig.rDeviceId by its tag, and
 * today's card against the values kept in today's prefs. The download button must show a toast
 * naming the saved image. The default time zone is read when JUnit builds the test instance and is
 * put back after each test, so the GMT+8 setting never reaches later tests.
 */
package com.quavatra.bill.module.discovery;

import static com.quavatra.bill.module.discovery.DiscoveryMainViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.bill.R;
import com.quavatra.bill.view.tabview.SlideBodyView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class OneActivityTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void tenDailyCardsFromTheQuoteServer() throws Exception {
        AppHelper.prefs = null; // this test's prefs, not those cached by an earlier test
        AppHelper.todayPrefs = null;
        // the cards are dated in GMT+8; so is the zip of today here
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        OneActivity activity = Robolectric.buildActivity(OneActivity.class).setup().get();
        SlideBodyView body = (SlideBodyView) activity.findViewById(R.id.body);
        assertEquals(10, body.getChildCount());
        // In each card the text is the second child and the tagged view the third; card 0 is today
        // and card 1 is yesterday.
        final TextView today = (TextView) ((RelativeLayout) body.getChildAt(0)).getChildAt(1);
        final TextView yesterday = (TextView) ((RelativeLayout) body.getChildAt(1)).getChildAt(1);
        // The card texts are filled off the main path, so the test waits until both are non-empty
        // before reading them.
        waitFor(() -> yesterday.length() > 0 && today.length() > 0);

        String tag0 = ((RelativeLayout) body.getChildAt(0)).getChildAt(2).getTag().toString();
        String tag1 = ((RelativeLayout) body.getChildAt(1)).getChildAt(2).getTag().toString();
        // The tag names the card's cached files, tag + ".jpg" and tag + ".txt" under rDeviceId,
        // and must be 8 characters long.
        assertEquals(8, tag1.length());
        assertTrue(new File(AppConfig.rDeviceId + tag1 + ".jpg").exists());
        assertEquals(TextFileHelperText(tag1), yesterday.getText().toString());
        // today's card keeps the values it was filled from, for the next opening
        assertEquals(AppHelper.getTodayString("forward").trim().replaceAll("\\\\n", ""), today.getText().toString());
        assertTrue(AppHelper.getTodayString("img_url").endsWith(tag0 + ".jpg"));

        activity.findViewById(R.id.imgDownload).performClick();
        // Runs the toast posted by the click on the main looper before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已保存至" + AppConfig.rDeviceId + tag0 + ".jpg", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads a card's cached text by tag and normalizes it the same way as today's text, by
     * trimming and removing backslash-n pairs.
     */
    private static String TextFileHelperText(String tag) {
        return com.quavatra.base.util.TextFileHelper.getInstance().readText(AppConfig.rDeviceId + tag + ".txt").trim()
                .replaceAll("\\\\n", "");
    }
}
