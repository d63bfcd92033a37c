package com.quavatra.addam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.quavatra.base.util.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {

    private final List<String> results = new ArrayList<String>();

    private void showSplash() {
        FrameLayout container = new FrameLayout(Robolectric.buildActivity(Activity.class).setup().get());
        AdHelper.getInstance().showSplash(container, new AdHelper.Callback() {
            @Override
            public void onResult(String ad, Object action, int errCode) {
                results.add(ad + "/" + action + "/" + errCode);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void splashRulesCoolDownWeightsAndFallback() {
        // no source configured
        showSplash();
        assertEquals("onNoAD/onNoAD/-1024", results.get(0));

        // only Pangle weighted: it serves no ad, so GDT is tried once, which serves none either
        AppHelper.putString("tou_channel", "5");
        showSplash();
        assertEquals("gdtSplash/onNoAD code = 5004/-1024", results.get(1));

        // within the cool-down after a shown ad nothing is loaded
        AppHelper.putString("last_ad_time", "" + System.currentTimeMillis());
        AppHelper.putString("delay_time", "30");
        showSplash();
        assertEquals("noAd/noAd/-1024", results.get(2));
        assertEquals(3, results.size());
    }
}
