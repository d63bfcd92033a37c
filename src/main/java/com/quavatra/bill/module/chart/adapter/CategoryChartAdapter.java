/*
 * Lists one row per category group for the pie chart, each showing the group's total, its number
 * of bills and its share of the overall total. setGroups takes the bill lists from the given map
 * entries in order and sums every bill into total. getView then sums its own group again and
 * divides by that total, so setGroups must run before rows are drawn. The first bill of a group
 * supplies its icon, name and expense or income color.
 */
package com.quavatra.bill.module.chart.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatra.base.util.AppHelper;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.adapter.PagedBillAdapter;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.settings.category.CategoryRepository;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 饼状图列表
 */
public class CategoryChartAdapter extends BaseAdapter {
    /**
     * Each entry is one group's bill list, in the order setGroups received them; adapter position
     * n is groups.get(n).
     */
    private ArrayList<ArrayList> groups;
    /**
     * Sum of all bill values across all groups, the denominator of every row's percentage.
     */
    public float total; // 总的支出或者收入

    public CategoryChartAdapter() {
        groups = new ArrayList<ArrayList>();
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return getGroup(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public ArrayList<BillModel> getGroup(int index) {
        return groups.get(index);
    }

    public void setGroups(List<Map.Entry<String, ArrayList>> list) {
        groups.clear();
        // Null or empty input clears the rows but returns before total is reset, so total keeps
        // its earlier value.
        if (list == null || list.size() == 0) return;
        total = 0;
        Iterator<Map.Entry<String, ArrayList>> it = list.iterator();
        while (it.hasNext()) {
            Map.Entry<String, ArrayList> entry = it.next();
            // The map keys are not used; only the lists are kept, by reference.
            ArrayList<BillModel> mbills = entry.getValue();
            groups.add(mbills);
            for (int i = 0; i < mbills.size(); i++) {
                total += mbills.get(i).value;
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chart_adapter, null);
            vh.valueView = (TextView) convertView.findViewById(R.id.value);
            vh.iconView = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        ArrayList<BillModel> mbills = getGroup(position);
        // The first bill stands for the whole group: its category gives the icon and name and its
        // type the color, so a group must not be empty.
        BillModel m = mbills.get(0);
        float sum = 0;
        for (int i = 0; i < mbills.size(); i++) {
            sum += mbills.get(i).value;
        }
        // Share of the overall total: a group summing 30 out of a total of 120 gives 25.0.
        float per = 100.0F * sum / total;
        Drawable black = parent.getResources().getDrawable(CategoryRepository.getBillIcon(m));
        // mutate gives this row its own drawable state so the position tint doesn't change other
        // uses of the same icon.
        black = black.mutate();
        vh.iconView.setImageDrawable(PagedBillAdapter.tintByIndex(black, position));
        vh.valueView.setText(AppHelper.formatFloat(sum));
        if (m.type == 0) {
            vh.valueView.setTextColor(convertView.getResources().getColor(R.color.zhichu_color));
        } else {
            vh.valueView.setTextColor(convertView.getResources().getColor(R.color.shouru_color));
        }
        TextView typeView = (TextView) convertView.findViewById(R.id.type);
        // Example text: the category name, then 4笔 for four bills, then 25.0%.
        typeView.setText(CategoryRepository.getBillName(m) + "  " + mbills.size() + "笔" + "  " + formatAmount(per) + "%");

        ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.progressBar);
        // The cast drops the fraction, so 25.9 percent fills the bar to 25.
        bar.setProgress((int) per);

        return convertView;
    }

    public static String formatAmount(float amount) {
        // Zero prints as 0.00; any other value gets one decimal, so 12.34 becomes 12.3 and 0.5
        // stays 0.5.
        if (amount == 0) return "0.00";
        DecimalFormat format = new DecimalFormat("#0.0");
        return format.format(amount);
    }

    /**
     * Caches only the value and icon views per recycled row; the type text and progress bar are
     * looked up on each call.
     */
    private class ViewHolder {
        TextView valueView;
        ImageView iconView;
    }
}
