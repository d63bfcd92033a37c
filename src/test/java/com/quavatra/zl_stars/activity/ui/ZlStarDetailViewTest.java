/*
 * Hosts a ZlStarDetailView inside a StarsActivity and drives it end to end. It checks the today
 * and month tabs against the cached "_today" and "_month" data, then picks sign 4 through the
 * header's picker dialog. It verifies the listener call, the stored index, the date and point
 * texts, and the "more" expansion, then rewinds the stored date and builds a fresh view to check
 * that the index survives.
 */
package com.quavatra.zl_stars.activity.ui;

import static com.quavatra.starts.StarsTesting.cached;
import static com.quavatra.starts.StarsTesting.shown;
import static com.quavatra.starts.StarsTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.quavatra.base.view.datepicker.UIPickerView;
import com.quavatra.starts.R;
import com.quavatra.starts.StarsActivity;
import com.quavatra.starts.StarsTesting;
import com.quavatra.starts.prefs.SharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ZlStarDetailViewTest {

    @Before
    public void setUp() {
        StarsTesting.resetPrefs();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsPickerAndExpandedDescription() {
        StarsActivity a = Robolectric.buildActivity(StarsActivity.class).setup().get();
        // StarsActivity's view for the package com.quavatra.anquanqi
        final ZlStarDetailView v = new ZlStarDetailView(a);
        a.setContentView(v);
        // The text must also be non-empty, because the view can be shown before its content has
        // been set.
        waitFor(() -> shown(v, R.id.tvTodayContent) && !text(v, R.id.tvTodayContent).isEmpty());
        assertEquals(cached("_today").optString("summary"), text(v, R.id.tvTodayContent));

        ((TabLayout) v.findViewById(R.id.starsTabs)).getTabAt(3).select();
        // The tab selected at index 3 is expected to hold month content. The expected text has its
        // line breaks removed to match what the view displays.
        waitFor(() -> shown(v, R.id.tvMonthAll) && !text(v, R.id.tvMonthAll).isEmpty());
        assertEquals(cached("_month").optString("all").replace("\n", ""), text(v, R.id.tvMonthAll));

        // A one-element array lets the lambda record the call, since a captured local variable
        // must be effectively final.
        final boolean[] changed = {false};
        v.setStarListener(() -> changed[0] = true);
        v.findViewById(R.id.tvStarsName).performClick();
        // Clicking the header opens the sign picker, and the most recently shown dialog is that
        // picker.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View confirm = dialog.findViewById(com.quavatra.base.R.id.emptyrightButton);
        // The picker is found by walking up the parents of the confirm button, which assumes the
        // button sits inside the UIPickerView.
        View picker = confirm;
        while (!(picker instanceof UIPickerView)) {
            picker = (View) picker.getParent();
        }
        ((UIPickerView) picker).setCurrentItem(4);
        // Confirming applies wheel position 4 as the picked sign, which should fire the listener
        // and store index 4.
        confirm.performClick();
        assertTrue(changed[0]);
        assertEquals("4", SharedPrefs.getValue(a, "select_stars_index"));
        assertEquals(a.getResources().getStringArray(R.array.stars_date)[4], text(v, R.id.tvDate));
        // The point text should match entry 4 of stars_point, in the same way that the date
        // matches entry 4 of stars_date.
        assertEquals(a.getResources().getStringArray(R.array.stars_point)[4], text(v, R.id.starsPoint));

        v.findViewById(R.id.tvStarsMore).performClick();
        // After "more" is clicked, the description should be fully expanded, with starsPoint's
        // line limit raised to Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, ((TextView) v.findViewById(R.id.starsPoint)).getMaxLines());

        // the first view on a new day clears the day's cache but keeps the picked sign
        SharedPrefs.putValue(a, "date", "20000101");
        // Only the constructor's new-day handling against the rewound date matters here, so the
        // instance is discarded.
        new ZlStarDetailView(a);
        assertEquals("4", SharedPrefs.getValue(a, "select_stars_index"));
    }
}
