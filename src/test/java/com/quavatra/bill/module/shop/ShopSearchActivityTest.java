/*
 * Tests the shop search screen: the fixed hot tags, refusing an empty query, opening search
 * results, and the search history kept in preferences. A query comes from the text box, the
 * keyboard's search key or a hot tag, and each one starts the results screen with the query in a
 * search URL and adds it to the history. The history is a comma-joined preference string, newest
 * first without duplicates, and clearing it hides the history section.
 */
package com.quavatra.bill.module.shop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.quavatra.base.util.AppHelper;
import com.quavatra.base.view.WarpLinearLayout;
import com.quavatra.bill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopSearchActivityTest {

    @Test
    public void searchKeepsAHistoryThatCanBeCleared() throws Exception {
        AppHelper.prefs = null; // this test's prefs, not those cached by an earlier test
        AppHelper.todayPrefs = null;
        ShopSearchActivity activity = Robolectric.buildActivity(ShopSearchActivity.class).setup().get();
        WarpLinearLayout hot = (WarpLinearLayout) activity.findViewById(R.id.layoutHot);
        WarpLinearLayout history = (WarpLinearLayout) activity.findViewById(R.id.layoutHistorySearch);
        // The hot-tag area is built with 14 tags, and no history is shown while none is stored.
        assertEquals(14, hot.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutHistory).getVisibility());

        View search = activity.findViewById(R.id.tvSearch);
        search.performClick();
        // The toast is posted, so the looper must run before it can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.etSearch)).setText("雨伞");
        Thread.sleep(510); // the toolbar buttons ignore taps within 0.5 s
        search.performClick();
        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchDetailActivity.class.getName(), results.getComponent().getClassName());
        // The typed keyword is appended to the search URL unencoded.
        assertEquals("http://www.5xing.shop/index.php?r=index/search&kw=雨伞", results.getStringExtra("search_detail_url"));
        // the keyboard's search key searches too
        ((EditText) activity.findViewById(R.id.etSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(results.getStringExtra("search_detail_url"),
                shadowOf(activity).getNextStartedActivity().getStringExtra("search_detail_url"));

        hot.getChildAt(0).performClick(); // 女装
        Thread.sleep(510);
        hot.getChildAt(0).performClick(); // again: no duplicate
        // Newest first and comma-joined: the hot tag 女装 comes ahead of the typed 雨伞 and is stored
        // once despite the second tap.
        assertEquals("女装,雨伞", AppHelper.getString("search_history"));
        assertEquals(2, history.getChildCount());
        assertEquals("女装", ((TextView) history.getChildAt(0)).getText());

        Thread.sleep(510);
        activity.findViewById(R.id.layoutHistoryDelete).performClick();
        // Clearing stores an empty string, which hides the history section again.
        assertEquals("", AppHelper.getString("search_history"));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutHistory).getVisibility());
    }
}
