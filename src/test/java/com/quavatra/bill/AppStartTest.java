/*
 * Seeds one bill stamped with the current time into the database, launches BillMainActivity under
 * Robolectric, and checks that the bottom tabs read 账单, 图表, 发现 and 我的 in that order, while the
 * bill page shows that bill as its only row and 12.50 in tvZhichu.
 */
package com.quavatra.bill;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatra.base.db.DbUtils;
import com.quavatra.bill.module.bill.model.BillModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsFourTabsAndThisMonthsBill() {
        BillModel bill = new BillModel();
        bill.type = 0;
        bill.picIndex = 1;
        bill.name = "餐饮";
        bill.value = 12.5f;
        bill.time = System.currentTimeMillis();
        // Stored before the activity is built, so the activity's first load already reads this
        // row.
        DbUtils.create(bill);

        BillMainActivity activity = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        String[] tabs = { "账单", "图表", "发现", "我的" };
        for (int i = 0; i < 4; i++) {
            // The tab labels have ids text1 to text4, resolved by name at runtime; i + 1 maps
            // index 0 to text1.
            int id = activity.getResources().getIdentifier("text" + (i + 1), "id", activity.getPackageName());
            assertEquals(tabs[i], ((TextView) activity.tabView.findViewById(id)).getText().toString());
        }
        View billView = activity.getBillView();
        assertEquals(View.VISIBLE, billView.getVisibility());
        ListView list = (ListView) billView.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // 12.5f is shown with two decimals, so the expected text is 12.50.
        assertEquals("12.50", ((TextView) billView.findViewById(R.id.tvZhichu)).getText().toString());
    }
}
