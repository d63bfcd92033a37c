/*
 * Checks that the sign chooser offers twelve signs, that the cell at position 5 shows the matching
 * name and date strings, and that tapping it finishes the activity with RESULT_OK and the index in
 * the "star" extra.
 */
package com.quavatra.starts.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.quavatra.starts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChooseStarActivityTest {

    @Test
    public void twelveSignsAndThePickedOneIsReturned() {
        ChooseStarActivity a = Robolectric.buildActivity(ChooseStarActivity.class).setup().get();
        GridView grid = a.findViewById(R.id.gridview);
        assertEquals(12, grid.getAdapter().getCount());

        // Builds the cell straight from the adapter, with no layout pass, so the test can inspect
        // and click it.
        View cell = grid.getAdapter().getView(5, null, grid);
        assertEquals(a.getString(R.string.stars_xingzuo_chunv), ((TextView) cell.findViewById(R.id.text)).getText().toString());
        assertEquals(a.getString(R.string.stars_xingzuo_chunv_date), ((TextView) cell.findViewById(R.id.date)).getText().toString());

        // Position and id are both 5; the result extra is expected to carry the position.
        grid.performItemClick(cell, 5, 5);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(5, shadowOf(a).getResultIntent().getIntExtra("star", -1));
    }
}
