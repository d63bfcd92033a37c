/*
 * Sums the selected account's bills of one type in one calendar month by category, and lists the
 * groups from largest to smallest total. The month picker, the expense and income tabs, and the
 * page becoming visible all end in reload, which rebuilds the query, the groups and the total each
 * time. Tapping a group passes its bills to BillDetailActivity through a static field before
 * starting it.
 */
package com.quavatra.bill.module.chart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.Where;
import com.quavatra.base.db.DbUtils;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.view.datepicker.DatePickerListener;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.account.AccountManager;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.view.UIMonthPicker;
import com.quavatra.bill.module.chart.adapter.CategoryChartAdapter;
import com.quavatra.bill.module.settings.category.CategoryRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 图表页：所选月份里当前账本的支出或收入，按类别汇总
 */
public class ChartMainView extends RelativeLayout implements View.OnClickListener {

	private TextView monthView;
	private TextView expenseTab;
	private TextView incomeTab;
	private TextView totalView;
	private CategoryChartAdapter adapter;
	/**
	 * Starts at the current month; only the month picker changes them.
	 */
	private int year, month; // month从0开始
	/**
	 * 0 shows expense and 1 shows income; the value goes straight into the type filter of the
	 * query.
	 */
	private int type = 0;

	public ChartMainView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.chart_main_view, this);
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		monthView = (TextView) findViewById(R.id.tvMonth);
		monthView.setOnClickListener(this);
		expenseTab = (TextView) findViewById(R.id.zhichu);
		expenseTab.setOnClickListener(this);
		incomeTab = (TextView) findViewById(R.id.shouru);
		incomeTab.setOnClickListener(this);
		totalView = (TextView) findViewById(R.id.tvTotal);
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setEmptyView(findViewById(R.id.tvEmpty));
		adapter = new CategoryChartAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The static field must be set before startActivityForResult so the detail screen
				// finds the group; request 10002 makes the activity reload this page afterwards.
				BillDetailActivity.sharedBills = adapter.getGroup(position);
				((Activity) getContext()).startActivityForResult(new Intent(getContext(), BillDetailActivity.class), 10002);
			}
		});
		reload();
	}

	@Override
	public void onClick(View v) {
		if (v == monthView) {
			final UIMonthPicker picker = new UIMonthPicker(getContext());
			picker.setOnPickerSelectListener(new DatePickerListener() {
				@Override
				public void onSelect(View view, int tag) {
					String[] date = picker.getSelectDate().split("-");
					// The picker yields a year and a 1-based month separated by a dash; a second
					// field of 03 gives month 2.
					year = Integer.parseInt(date[0]);
					month = Integer.parseInt(date[1]) - 1;
					reload();
				}
			});
			picker.show();
		} else {
			// Any click other than the month label is a tab click, and only the income tab sets
			// type 1.
			type = v == incomeTab ? 1 : 0;
			reload();
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// 切到本页时重新统计
		if (changedView == this && visibility == VISIBLE && adapter != null) {
			// Reached only once the constructor has set adapter, since adapter is still null while
			// construction runs.
			reload();
		}
	}

	public void reload() {
		monthView.setText(year + "年" + (month + 1) + "月");
		expenseTab.setSelected(type == 0);
		incomeTab.setSelected(type == 1);
		Calendar calendar = Calendar.getInstance();
		// clear zeroes the time fields, so start is the first of the month at 00:00 and the end
		// bound is one millisecond before the first of the next month.
		calendar.clear();
		calendar.set(year, month, 1);
		long start = calendar.getTimeInMillis();
		calendar.add(Calendar.MONTH, 1);
		List<BillModel> bills;
		try {
			AccountModel account = AccountManager.getSelectedAccount();
			Where where = DbUtils.queryBuilder(BillModel.class).where();
			if (account == null) {
				where.isNull("account");
			} else {
				where.eq("account", account._id);
			}
			bills = where.and().eq("type", type).and().between("time", start, calendar.getTimeInMillis() - 1).query();
		} catch (Exception e) {
			e.printStackTrace();
			bills = new ArrayList<BillModel>();
		}
		// Keys are display names from CategoryRepository, so bills with the same name merge into
		// one group; the insertion order is then replaced by the sort below.
		Map<String, ArrayList> groups = new LinkedHashMap<String, ArrayList>();
		for (BillModel bill : bills) {
			String name = CategoryRepository.getBillName(bill);
			if (!groups.containsKey(name)) {
				groups.put(name, new ArrayList<BillModel>());
			}
			groups.get(name).add(bill);
		}
		List<Map.Entry<String, ArrayList>> list = new ArrayList<Map.Entry<String, ArrayList>>(groups.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<String, ArrayList>>() {
			@Override
			public int compare(Map.Entry<String, ArrayList> a, Map.Entry<String, ArrayList> b) {
				// Comparing b before a gives descending order: groups summing 30 and 50 end up as
				// 50 then 30.
				return Float.compare(sum(b.getValue()), sum(a.getValue()));
			}
		});
		adapter.setGroups(list);
		adapter.notifyDataSetChanged();
		totalView.setText((type == 0 ? "总支出：" : "总收入：") + AppHelper.formatFloat(list.isEmpty() ? 0 : adapter.total));
	}

	/**
	 * Adds every value in the list; an empty list gives 0.
	 */
	private static float sum(List<BillModel> bills) {
		float sum = 0;
		for (BillModel bill : bills) {
			sum += bill.value;
		}
		return sum;
	}
}
