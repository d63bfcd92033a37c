/*
 * Hosts the four tab pages in a TabView and keeps a static reference to itself for code outside
 * the activity. Login results, returns from opened screens and resumes all turn into reloads of
 * the pages. Pages are added in bill, chart, discovery, settings order, which matches the order of
 * the icon name arrays given to setParamters.
 */
package com.quavatra.bill;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quavatra.base.listener.StatusCallback;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppHelper;
import com.quavatra.bill.module.bill.BillMainView;
import com.quavatra.bill.module.bill.account.AccountManager;
import com.quavatra.bill.module.bill.view.AccountLeftDrawer;
import com.quavatra.bill.module.chart.ChartMainView;
import com.quavatra.bill.module.discovery.DiscoveryMainView;
import com.quavatra.bill.module.settings.SettingMainView;
import com.quavatra.bill.view.tabview.TabView;

/**
 * 主界面：底部四个标签（账单、图表、发现、我的），中间按钮记一笔
 */
public class BillMainActivity extends BaseSwipeBackActivity implements StatusCallback {

	/**
	 * Set in onCreate and read by showHongbaoAd; it stays null until the first onCreate.
	 */
	public static BillMainActivity instance;

	public TabView tabView;

	private BillMainView billView;

	private ChartMainView chartView;

	private DiscoveryMainView discoveryView;

	private SettingMainView settingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		tabView = new TabView(this);
		setContentView(tabView);
		// The activity passes itself as the StatusCallback, so a login finished from the account
		// drawer ends in onStatus and refreshes the bill page.
		billView = new BillMainView(this, this);
		tabView.addPage(billView);
		chartView = new ChartMainView(this);
		tabView.addPage(chartView);
		discoveryView = new DiscoveryMainView(this);
		tabView.addPage(discoveryView);
		settingView = new SettingMainView(this);
		tabView.addPage(settingView);
		tabView.setParamters("tab_backgourd", new String[] { "zhangdan_normal", "tubiao_normal", "faxian_normal",
				"wode_normal" }, new String[] { "zhangdan_click", "tubiao_click", "faxian_click", "wode_click" }, "jiyibi_normal", "jiyibi_click",
				"tabview_text_normal", "tabview_text_click");
	}

	/**
	 * 底部导航高度变化后，各页面底部留出导航的高度
	 */
	public void applyTheme(int barHeight) {
		// The bill and chart pages get bottom padding, while the other two pages take the height
		// through their own setters.
		billView.setPadding(0, 0, 0, barHeight);
		chartView.setPadding(0, 0, 0, barHeight);
		discoveryView.setFooterHeight(barHeight);
		settingView.setFootHeight(barHeight);
	}

	public View getBillView() {
		return billView;
	}

	/** 重新读取选中的账本和账单 */
	public void reloadBillData() {
		AccountManager.loadSelectedAccount();
		billView.reload();
	}

	/** 刷新账单页和账本列表 */
	public void refreshBillView() {
		billView.reload();
		// The drawer's static instance may be null, so the account list is reloaded only when one
		// exists.
		if (AccountLeftDrawer.instance != null) {
			AccountLeftDrawer.instance.reloadAccounts();
		}
	}

	/**
	 * 配置了互动广告时在账单页显示（可在子线程调用）
	 */
	public static void showHongbaoAd() {
		AppContext.post2(new Runnable() {
			@Override
			public void run() {
				// An empty hudong_ad value, or no activity yet, leaves the view hidden.
				if (instance != null && AppHelper.getString("hudong_ad").length() > 0) {
					instance.billView.findViewById(R.id.webHongbao).setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/** 登录结果 */
	@Override
	public void onStatus(String sta, int total) {
		refreshBillView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 10002 is the request code BillMainView and ChartMainView use when they open a bill, so
		// both the bill page and the chart are reloaded.
		if (requestCode == 10002) {
			refreshBillView();
			chartView.reload();
		} else if (requestCode == 100) {
			refreshBillView();
		}
	}

	public SettingMainView getSettingView() {
		return settingView;
	}

	@Override
	protected void onResume() {
		super.onResume();
		settingView.refreshUnsyncedCount();
	}
}
