/*
 * Drives StarsActivity under Robolectric through one day's flow. It waits for today's fortune and
 * checks it against the cached "_today" summary, then clicks the sign header and answers the
 * chooser's result with sign 7. It confirms that the picked index is stored and its date range is
 * shown, then rewinds the stored date and restarts to check that the index survives.
 */
package com.quavatra.starts;

import static com.quavatra.starts.StarsTesting.cached;
import static com.quavatra.starts.StarsTesting.shown;
import static com.quavatra.starts.StarsTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.quavatra.starts.activity.ChooseStarActivity;
import com.quavatra.starts.prefs.SharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StarsActivityTest {

    @Before
    public void setUp() {
        // Preferences are reset before each test so that a sign picked by an earlier run cannot
        // satisfy the index assertions below.
        StarsTesting.resetPrefs();
    }

    @Test
    public void showsTodaysFortuneAndKeepsTheSignPickedFromTheHeader() {
        StarsActivity a = Robolectric.buildActivity(StarsActivity.class).setup().get();
        // Today's content is filled in later, so the test polls until the view is shown before
        // reading its text.
        waitFor(() -> shown(a.getWindow().getDecorView(), R.id.tvTodayContent));
        assertEquals(cached("_today").optString("summary"),
                ((TextView) a.findViewById(R.id.tvTodayContent)).getText().toString());

        a.findViewById(R.id.tvStarsName).performClick();
        // The header click must have started ChooseStarActivity for a result; capturing that
        // request lets the reply be routed back into the activity.
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ChooseStarActivity.class.getName(), chooser.intent.getComponent().getClassName());
        // The chooser's reply is simulated with sign 7 in the "star" extra.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("star", 7));

        assertEquals("7", SharedPrefs.getValue(a, "select_stars_index"));
        // Entry 7 of stars_date is the date range the header should show once sign 7 is picked.
        assertEquals(a.getResources().getStringArray(R.array.stars_date)[7],
                ((TextView) a.findViewById(R.id.tvDate)).getText().toString());

        // the first start on a new day clears the day's cache but keeps the picked sign
        SharedPrefs.putValue(a, "date", "20000101");
        // Because the stored date no longer matches today, this second start takes the new-day
        // path that clears the day's cache.
        StarsActivity nextDay = Robolectric.buildActivity(StarsActivity.class).setup().get();
        assertEquals("7", SharedPrefs.getValue(nextDay, "select_stars_index"));
    }
}
