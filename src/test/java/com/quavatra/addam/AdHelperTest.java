/*
 * Drives the ad helper's splash choice and the bill page's interactive ad badge under Robolectric.
 * showSplash builds a new activity and container for each call, asks the singleton helper for a
 * splash, and records every callback as "ad/action/errCode" in the shared results list. The first
 * test reads that list by index, so its calls must stay in order. Values written through AppHelper
 * pick the helper's branch: no source, one weighted channel, or a recent ad inside the stored
 * delay. The second test shows the badge, follows a link into the in-app web page and closes the
 * badge.
 */
package com.quavatra.addam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.quavatra.addam.view.AdRelativeLayout;
import com.quavatra.addam.view.AdWebView;
import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.util.AppHelper;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {

    /**
     * One entry per callback, in call order; JUnit makes a new instance for each test method, so
     * indexes start at zero in every test.
     */
    private final List<String> results = new ArrayList<String>();

    private void showSplash() {
        // A new activity and container on every call, so no view state carries over from one
        // splash attempt to the next.
        FrameLayout container = new FrameLayout(Robolectric.buildActivity(Activity.class).setup().get());
        AdHelper.getInstance().showSplash(container, new AdHelper.Callback() {
            @Override
            public void onResult(String ad, Object action, int errCode) {
                results.add(ad + "/" + action + "/" + errCode);
            }
        });
        // Runs the main-looper work that is due, so a callback posted there is already in results
        // when the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void splashRulesCoolDownWeightsAndFallback() {
        AppHelper.prefs = null; // this test's prefs, not those cached by an earlier test
        AppHelper.todayPrefs = null;
        // no source configured
        showSplash();
        // With no channel weight stored, both string fields carry "onNoAD" and errCode is -1024.
        assertEquals("onNoAD/onNoAD/-1024", results.get(0));

        // only Pangle weighted: it serves no ad, so GDT is tried once, which serves none either
        AppHelper.putString("tou_channel", "5");
        showSplash();
        // Index 1 holds only if each showSplash added exactly one entry; a second callback from
        // the fallback would shift every later index.
        assertEquals("gdtSplash/onNoAD code = 5004/-1024", results.get(1));

        // within the cool-down after a shown ad nothing is loaded
        AppHelper.putString("last_ad_time", "" + System.currentTimeMillis());
        // last_ad_time is now, so the time since the last ad is about zero and falls inside
        // delay_time, and the helper answers "noAd" without loading anything.
        AppHelper.putString("delay_time", "30");
        showSplash();
        assertEquals("noAd/noAd/-1024", results.get(2));
        // Three calls and three entries show that no branch called back twice.
        assertEquals(3, results.size());
    }

    @Test
    public void interactiveAdBadgeOnTheBillPage() {
        // The activity is fully set up first because showHongbaoAd is called statically with no
        // activity argument.
        BillMainActivity activity = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        // A "hudong_ad" value of "1" turns the interactive ad on before it is shown.
        AppHelper.putString("hudong_ad", "1");
        BillMainActivity.showHongbaoAd();
        shadowOf(Looper.getMainLooper()).idle();
        // The badge's first child is the web view and its second is the close control; the
        // getChildAt calls below rely on that order.
        AdRelativeLayout badge = (AdRelativeLayout) activity.getBillView().findViewById(R.id.webHongbao);
        assertEquals(View.VISIBLE, badge.getVisibility());
        AdWebView web = (AdWebView) badge.getChildAt(0);
        // Only the prefix is checked, because this test does not fix the value that follows w=.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://www.adchannel.example/channel21.html?w="));

        String link = "http://www.adchannel.example/hongbao?id=1";
        // A true return means the client handles the link itself and starts the in-app web page
        // instead of loading the link inside the badge.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebH5Activity.class.getName(), page.getComponent().getClassName());
        assertEquals("抢红包(互动广告)", page.getStringExtra("title"));
        assertEquals(link, page.getStringExtra("url"));

        // The click hides the whole badge as GONE rather than INVISIBLE, so the badge no longer
        // takes layout space.
        badge.getChildAt(1).performClick(); // 关闭
        assertEquals(View.GONE, badge.getVisibility());
    }
}
