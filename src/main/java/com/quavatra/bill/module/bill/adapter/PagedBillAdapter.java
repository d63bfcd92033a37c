/*
 * Holds static helpers for bill lists: fallback icon detection, category names by type and index,
 * weekday labels, same-day checks and position-based icon tinting.
 */
package com.quavatra.bill.module.bill.adapter;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.quavatra.bill.module.bill.WriteBillActivity;
import com.quavatra.bill.module.bill.model.BillModel;

import java.util.Calendar;

/**
 * 账单列表共用的工具方法
 */
public class PagedBillAdapter {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, since Sunday is 1 there.
     */
    private static final String[] WEEKDAYS = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };

    // 图标着色，按位置轮换
    private static final int[] TINTS = { 0xfff5a623, 0xff4a90e2, 0xff7ed321, 0xffd0021b, 0xff9013fe, 0xff50e3c2 };

    /** 早期账单没有存图标序号，用类别序号对应的内置图标 */
    public static boolean isDefaultIcon(BillModel bill) {
        return bill.picIndex <= 0;
    }

    /** type 0 支出，1 收入 */
    public static String getTypeName(int type, int index) {
        String[] names = type == 0 ? WriteBillActivity.EXPENSE_CATEGORIES : WriteBillActivity.INCOME_CATEGORIES;
        // Out-of-range indexes fall back to the last name in the list; with six names, index 6 or
        // -1 both return names[5].
        if (index < 0 || index >= names.length) {
            return names[names.length - 1];
        }
        return names[index];
    }

    /** dayOfWeek 为 Calendar.DAY_OF_WEEK */
    public static String getWeekdayName(int dayOfWeek) {
        return WEEKDAYS[dayOfWeek - 1];
    }

    public static boolean isSameDay(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        // Compares year and day of year in the default time zone, so two times on the same
        // calendar day match whatever their hours.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static Drawable tintByIndex(Drawable drawable, int position) {
        // The filter is set on the drawable passed in, and that same drawable is returned;
        // position 7 picks TINTS[1].
        drawable.setColorFilter(TINTS[position % TINTS.length], PorterDuff.Mode.SRC_IN);
        return drawable;
    }
}
