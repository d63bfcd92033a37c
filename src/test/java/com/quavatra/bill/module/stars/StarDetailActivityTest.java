/*
 * Drives the horoscope detail screen under Robolectric, either built directly with the intent
 * extra "more_item_type" set to "0" or reached by clicking through the main activity's grid.
 * Shared preferences and the static StarDetailActivity.selectedStar both outlive a single activity
 * and decide which sign and period a fresh screen loads, so setUp clears them before every test.
 * Each test then compares what the views show with the JSON that StarsTesting.cached returns for a
 * period key. It switches the network on and off through setNetwork and polls with waitFor until
 * asynchronous loads reach the views.
 */
package com.quavatra.bill.module.stars;

import static com.quavatra.starts.StarsTesting.cached;
import static com.quavatra.starts.StarsTesting.setNetwork;
import static com.quavatra.starts.StarsTesting.shown;
import static com.quavatra.starts.StarsTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quavatra.bill.BillMainActivity;
import com.quavatra.starts.R;
import com.quavatra.starts.StarsTesting;
import com.quavatra.starts.activity.ChooseStarActivity;
import com.quavatra.starts.prefs.SharedPrefs;
import com.quavatra.starts.view.StarLevelView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StarDetailActivityTest {

    @Before
    public void setUp() {
        StarsTesting.resetPrefs();
        // selectedStar is static, so without this reset a period picked in one test, such as the
        // week set by selectStar(2), would be what the next test's activity opens with.
        StarDetailActivity.selectedStar = 0;
    }

    /**
     * setup() runs the activity through create, start and resume, so its first load has already
     * begun when the test gets the instance back.
     */
    private static StarDetailActivity open() {
        // with the extra that the Discovery grid gives
        return Robolectric.buildActivity(StarDetailActivity.class,
                new Intent().putExtra("more_item_type", "0")).setup().get();
    }

    /** The Discovery tab's grid item "星座运势", as a user reaches the screen. */
    private static StarDetailActivity fromDiscoveryGrid() {
        // Clicking layout3 switches the main activity to the tab that holds the grid; the grid's
        // adapter fills asynchronously, which is why the waitFor needs a non-null adapter with at
        // least one item before the loop reads it.
        BillMainActivity main = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        main.findViewById(com.quavatra.bill.R.id.layout3).performClick();
        GridView grid = (GridView) main.findViewById(com.quavatra.bill.R.id.grid);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // Each item view is built fresh from the adapter and matched by its visible label, so the
        // entry is found by what the user reads and not by a fixed position; performItemClick
        // hands that view and its index to the grid's item listener.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if ("星座运势".equals(((TextView) item.findViewById(R.id.text)).getText().toString())) {
                grid.performItemClick(item, i, 0);
            }
        }
        // The click only records the intent on the main activity's shadow; building
        // StarDetailActivity from that same intent gives it exactly the extras the grid supplied.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(StarDetailActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(StarDetailActivity.class, open).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void firstVisitAsksForASignThenShowsTodayAndThePeriodPickedInTheTitleMenu() throws Exception {
        // With no sign stored after resetPrefs, the screen must start ChooseStarActivity for a
        // result; answering RESULT_OK with star 4 must be persisted as the string "4" under
        // select_stars_index before the today data loads.
        StarDetailActivity a = fromDiscoveryGrid();
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ChooseStarActivity.class.getName(), chooser.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("star", 4));
        assertEquals("4", SharedPrefs.getValue(a, "select_stars_index"));

        waitFor(() -> shown(a.getWindow().getDecorView(), R.id.tvTodayContent));
        JSONObject today = cached("_today");
        assertEquals(a.getString(R.string.stars_detail_lucky_color, today.getString("color")), text(a, R.id.tvLuckyColor));
        assertEquals(a.getString(R.string.stars_detail_match, today.getString("QFriend")), text(a, R.id.tvMatchStars));
        assertEquals(today.getString("summary"), text(a, R.id.tvTodayContent));
        // "all" arrives as a percent string that is scaled to the five-step level view; for
        // example "80%" becomes 80 / 100 * 5 = 4.0, compared within 0.001.
        float all = Float.parseFloat(today.getString("all").replace("%", ""));
        assertEquals(all / 100f * 5f, ((StarLevelView) a.findViewById(R.id.rbTotalFortune)).getLevel(), 0.001f);

        // Tapping the title opens a popup whose third child (index 2) selects the week period;
        // that must relabel the title and store "2" under STAR_SELECT_INDEX before the week fields
        // are filled.
        a.findViewById(com.quavatra.bill.R.id.tvTitle).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) menu.getContentView()).getChildAt(2).performClick();
        assertEquals("本周运势", text(a, com.quavatra.bill.R.id.tvTitle));
        assertEquals("2", SharedPrefs.getValue(a, "STAR_SELECT_INDEX"));
        waitFor(() -> shown(a.getWindow().getDecorView(), R.id.tvWeekJob));
        assertEquals(cached("").getString("job"), text(a, R.id.tvWeekJob));
    }

    @Test
    public void aFailedLoadOffersLoadAgainAndPeriodsStayCachedForTheDay() throws Exception {
        // Starting offline makes the first load fail, so tvLoading must turn into the load-again
        // prompt instead of staying a spinner label; clicking it once the network is back must
        // retry and fill the today data.
        setNetwork(false);
        StarDetailActivity a = open();
        waitFor(() -> text(a, R.id.tvLoading).equals(a.getString(R.string.stars_detail_load_again)));
        assertEquals(a.getString(R.string.stars_detail_load_again), text(a, R.id.tvLoading));

        setNetwork(true);
        a.findViewById(R.id.tvLoading).performClick();
        waitFor(() -> shown(a.getWindow().getDecorView(), R.id.tvTodayContent));
        assertNotNull(cached("_today"));
        // selectStar(2) switches to the week period without going through the title menu, and its
        // successful load is what fills the cache that the offline activity b reads next.
        a.selectStar(2);
        waitFor(() -> shown(a.getWindow().getDecorView(), R.id.tvWeekWork));

        // same day, no network: the week page comes from the cache
        setNetwork(false);
        StarDetailActivity b = open();
        // b is built with the network off, so tvLoading staying GONE and the week text matching
        // the cache show the page was drawn from stored data alone.
        assertEquals(View.GONE, b.findViewById(R.id.tvLoading).getVisibility());
        assertEquals(cached("").getString("work"), text(b, R.id.tvWeekWork));

        // a new day drops the cache
        SharedPrefs.putValue(b, "date", "2000_01_01");
        StarDetailActivity c = open();
        waitFor(() -> text(c, R.id.tvLoading).equals(c.getString(R.string.stars_detail_load_again)));
        assertEquals(View.VISIBLE, c.findViewById(R.id.tvLoading).getVisibility());
        assertEquals(null, cached(""));
    }
}
