/*
 * Shows the bills of the selected account in the current cycle and sums them into an expense,
 * income and balance or remaining-budget header. reload is the single refresh path: it works out
 * the cycle with computeCycle, queries BillModel by account and time, hands the list to the
 * adapter, and then calls updateHeader on the same list. The cycle bounds are cached between
 * reloads and are only recomputed after resetDateCache.
 */
package com.quavatra.bill.module.bill;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.Where;
import com.quavatra.base.db.DbUtils;
import com.quavatra.base.listener.StatusCallback;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.account.AccountManager;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.view.AccountLeftDrawer;
import com.quavatra.bill.module.chart.adapter.BillListAdapter;
import com.quavatra.bill.module.settings.account.UserSettingStore;
import com.quavatra.bill.module.settings.account.model.UserSettingModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 账单页：当前账本、当前周期内的账单与收支汇总，左侧为账本抽屉
 */
public class BillMainView extends RelativeLayout {

	public static BillMainView instance;

	private DrawerLayout drawerLayout;
	private TextView titleView;
	private TextView expenseView;
	private TextView incomeView;
	private TextView balanceView;
	private TextView balanceTitleView;
	private BillListAdapter adapter;
	private List<BillModel> bills = new ArrayList<BillModel>();
	// 当前周期的起止时间，resetDateCache后重新计算
	private long cycleStart = -1;
	/**
	 * A cycleStart of -1 means not computed yet, and 0 means the all-time setting with no time
	 * filter. cycleEnd is the exclusive end and is only set for month and year cycles.
	 */
	private long cycleEnd;

	public BillMainView(Context context, StatusCallback loginCallback) {
		super(context);
		instance = this;
		LayoutInflater.from(context).inflate(R.layout.bill_main_view, this);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(
				DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT, Gravity.START);
		// The account drawer gets the login callback passed to this view and opens from the start
		// edge.
		drawerLayout.addView(new AccountLeftDrawer(context, loginCallback), params);
		titleView = (TextView) findViewById(R.id.tvTitle);
		expenseView = (TextView) findViewById(R.id.tvZhichu);
		incomeView = (TextView) findViewById(R.id.tvShouru);
		balanceView = (TextView) findViewById(R.id.tvYue);
		balanceTitleView = (TextView) findViewById(R.id.tvYueTitle);
		findViewById(R.id.imgAccount).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(Gravity.START);
			}
		});
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setEmptyView(findViewById(R.id.tvEmpty));
		adapter = new BillListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The edit screen opens with request 10002, so the hosting activity reloads this
				// page when it returns.
				Intent intent = new Intent(getContext(), WriteBillActivity.class);
				intent.putExtra("bill", adapter.getBill(position));
				((Activity) getContext()).startActivityForResult(intent, 10002);
			}
		});
		reload();
	}

	/**
	 * 重新读取当前账本在本周期内的账单
	 */
	public void reload() {
		AccountModel account = AccountManager.getSelectedAccount();
		titleView.setText(account == null ? "默认账本" : account.name);
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		}
		computeCycle();
		try {
			Where where = DbUtils.queryBuilder(BillModel.class).where();
			// Without a selected account, the query keeps bills whose account column is null.
			if (account == null) {
				where.isNull("account");
			} else {
				where.eq("account", account._id);
			}
			// With the all-time cycle cycleStart is 0, so no time filter is added; between is
			// inclusive, so cycleEnd - 1 keeps bills at the exact next cycle start out.
			if (cycleStart > 0) {
				where.and().between("time", cycleStart, cycleEnd - 1);
			}
			// On any query error the page shows an empty list instead of the old one.
			bills = where.query();
		} catch (Exception e) {
			e.printStackTrace();
			bills = new ArrayList<BillModel>();
		}
		adapter.setBills(bills);
		adapter.notifyDataSetChanged();
		updateHeader();
	}

	/**
	 * 汇总：支出、收入，以及预算剩余或结余
	 */
	public void updateHeader() {
		float expense = 0, income = 0;
		for (BillModel bill : bills) {
			// Type 1 counts as income and every other type as expense.
			if (bill.type == 1) {
				income += bill.value;
			} else {
				expense += bill.value;
			}
		}
		expenseView.setText(AppHelper.formatFloat(expense));
		incomeView.setText(AppHelper.formatFloat(income));
		UserSettingModel settings = UserSettingStore.getSettings();
		if (settings.showBudget && !TextUtils.isEmpty(settings.totalBudget)) {
			balanceTitleView.setText("预算剩余");
			float budget = 0;
			try {
				// An unparsable budget leaves 0, so the header shows minus the expense; with a
				// budget of 500 and an expense of 120 it shows 380.
				budget = Float.parseFloat(settings.totalBudget);
			} catch (NumberFormatException e) {
			}
			balanceView.setText(AppHelper.formatFloat(budget - expense));
		} else {
			balanceTitleView.setText("结余");
			balanceView.setText(AppHelper.formatFloat(income - expense));
		}
	}

	public void onSyncFailed() {
		ToastUtil.showShortToast("同步失败，请稍后再试");
	}

	/**
	 * Clears the cached cycle so the next reload recomputes it; this is needed after the cycle
	 * settings or the day change, since computeCycle otherwise returns early.
	 */
	public void resetDateCache() {
		cycleStart = -1;
	}

	/**
	 * 按周期设置算出本周期的起止：按月从起始日算，按年从1月1日算，全部则不限
	 */
	private void computeCycle() {
		if (cycleStart != -1) {
			return;
		}
		UserSettingModel settings = UserSettingStore.getSettings();
		if (settings.cycle == UserSettingModel.CYCLE_ALL) {
			cycleStart = 0;
			return;
		}
		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (settings.cycle == UserSettingModel.CYCLE_YEAR) {
			// The year cycle runs from 1 January 00:00 of this year to 1 January of next year.
			calendar.set(Calendar.DAY_OF_YEAR, 1);
			cycleStart = calendar.getTimeInMillis();
			calendar.add(Calendar.YEAR, 1);
		} else {
			// Example with start day 10: on the 5th the month steps back, giving a cycle from the
			// 10th of last month at 00:00 to the 10th of this month; on the 15th the cycle runs
			// from the 10th of this month to the 10th of next month.
			if (day < settings.startDay) {
				calendar.add(Calendar.MONTH, -1);
			}
			calendar.set(Calendar.DAY_OF_MONTH, settings.startDay);
			cycleStart = calendar.getTimeInMillis();
			calendar.add(Calendar.MONTH, 1);
		}
		cycleEnd = calendar.getTimeInMillis();
	}
}
