/*
 * Shows bills newest first in a list where each day starts with a header carrying the date, the
 * weekday and that day's expense and income totals. setBills sorts the given list in place by
 * time. getView compares each row with the one above to decide whether the header shows, and
 * updateDayBanner queries the database for the whole day's totals. The rows and the banner share
 * the app-wide calendar and set its time before each read.
 */
package com.quavatra.bill.module.chart.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.db.DbUtils;
import com.quavatra.base.util.AppHelper;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.adapter.PagedBillAdapter;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.settings.category.CategoryRepository;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BillListAdapter extends BaseAdapter {
    private List<BillModel> bills;
    private Calendar calendar;

    public BillListAdapter() {
        // Uses the shared AppContext calendar rather than its own, so getView and updateDayBanner
        // both move its time; each use sets the time first.
        calendar = AppContext.calendar;
    }

    @Override
    public Object getItem(int i) {
        return getBill(i);
    }

    /**
     * Keeps a reference to the caller's list rather than a copy and sorts that list in place, so
     * the caller sees it reordered; null leaves the adapter empty.
     */
    public void setBills(List<BillModel> bills) {
        this.bills = bills;
        if (bills != null) {
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            Collections.sort(this.bills, new Comparator() {
                @Override
                public int compare(Object left1, Object right1) {
                    return this.compareByTimeDesc((BillModel) left1, (BillModel) right1);
                }

                public int compareByTimeDesc(BillModel left, BillModel right) {
                    // The arguments are reversed so later times come first: times 100, 300, 200
                    // sort to 300, 200, 100. Equal times keep their input order because
                    // Collections.sort is stable.
                    return Long.compare(right.time, left.time);
                }
            });
        }
    }

    @Override
    public int getCount() {
        if (bills == null) {
            return 0;
        }
        return bills.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public BillModel getBill(int index) {
        // Returns null only when there are no bills; otherwise the index must be in range or
        // List.get throws.
        if (bills == null || bills.size() == 0) return null;
        return bills.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows come back with the previous bill's values, so every field below is set
            // on each call.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bill_adapter, null);
        }
        BillModel bill = getBill(position);
        convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
        // 日期
        TextView dayTv = (TextView) convertView.findViewById(R.id.day);
        TextView weekTv = (TextView) convertView.findViewById(R.id.week);
        calendar.setTimeInMillis(bill.time);
        // Calendar.MONTH is zero-based, so a bill on 5 March gives MONTH 2 and the text 3月5日.
        dayTv.setText((calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日");
        // 星期
        weekTv.setText(PagedBillAdapter.getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK)));

        // 日期汇总
        if (position > 0) {
            BillModel lastbill = getBill(position - 1);
            // Because rows are sorted by time, equal days are adjacent; a row on the same day as
            // the row above hides its header, so each day gets one header on its first row.
            if (PagedBillAdapter.isSameDay(lastbill.time, bill.time)) {
                convertView.findViewById(R.id.top).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
                // The banner totals come from every stored bill of that day, not only from the
                // bills in this list.
                updateDayBanner((TextView) convertView.findViewById(R.id.billBanner), bill);
            }
        } else {
            // 第一项
            convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
            updateDayBanner((TextView) convertView.findViewById(R.id.billBanner), bill);
        }
        // 金额
        TextView valueTv = (TextView) convertView.findViewById(R.id.value);
        // icon
        ImageView imgview = (ImageView) convertView.findViewById(R.id.icon);

        Drawable black = parent.getResources().getDrawable(CategoryRepository.getBillIcon(bill));
        // mutate gives this row its own drawable state, so tinting it by row position leaves other
        // uses of the same resource untouched.
        black = black.mutate();
        imgview.setImageDrawable(PagedBillAdapter.tintByIndex(black, position));

        // Type 0 shows as an expense with a minus sign; every other type is treated as income with
        // a plus sign.
        if (bill.type == 0) { // 支出
            valueTv.setText("-" + bill.value);
            valueTv.setTextColor(convertView.getResources().getColor(R.color.zhichu_color));
        } else {
            valueTv.setText("+" + bill.value);
            valueTv.setTextColor(convertView.getResources().getColor(R.color.shouru_color));
        }
        // 类别
        TextView typeTv = (TextView) convertView.findViewById(R.id.type);
        typeTv.setText(CategoryRepository.getBillName(bill));
        // 备注
        TextView extraTv = (TextView) convertView.findViewById(R.id.extra);
        // Empty or null notes are set to an empty string so a recycled row doesn't keep the
        // previous bill's note.
        if (!TextUtils.isEmpty(bill.extra)) {
            extraTv.setText(bill.extra);
        } else {
            extraTv.setText("");
        }
        return convertView;
    }

    /**
     * 日期汇总
     */
    public void updateDayBanner(TextView tv, BillModel bill) {
        try {
            calendar.setTimeInMillis(bill.time);
            int Year = calendar.get(Calendar.YEAR);
            int Month = calendar.get(Calendar.MONTH);
            int Day = calendar.get(Calendar.DAY_OF_MONTH);
            // Truncates to local midnight: a bill at 14:30 gives s at 00:00:00 of that day, and
            // the millisecond is cleared on the next line.
            calendar.set(Year, Month, Day, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long s = calendar.getTimeInMillis();
            List bills = DbUtils.queryBuilder(BillModel.class).where()
                    .between("time", s, s + 24L * 60L * 60L * 1000L - 1L).query();
            float zhichu = 0, shouru = 0;
            for (int i = 0; i < bills.size(); i++) {
                BillModel m = (BillModel) bills.get(i);
                // Same rule as the row: type 0 adds to expenses, any other type to income.
                if (m.type == 0) {
                    zhichu += m.value;
                } else {
                    shouru += m.value;
                }
            }
            tv.setText("支出：" + AppHelper.formatFloat(zhichu) + "    收入：" + AppHelper.formatFloat(shouru));
        } catch (Exception e) {
            // Any failure, such as a query error, is only printed, and the banner's text stays as
            // it was.
            e.printStackTrace();
        }
    }
}
