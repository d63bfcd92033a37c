/*
 * Side drawer that shows account books as a two-column grid of tiles: a fixed default book first,
 * one tile per stored account, and an add tile last. reloadAccounts rebuilds the grid. bindItem
 * fills each tile, and bindSummary sums that book's bills into per-tile figures and drawer-wide
 * totals. The manage button's text doubles as the mode flag that shows or hides the delete and
 * edit overlays kept in itemViews. Tapping a tile changes the selected account through
 * AccountManager or opens AddAccountActivity; a delete removes the account remotely first and only
 * then removes its bills and row locally.
 */
package com.quavatra.bill.module.bill.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.quavatra.answer.LoginGuard;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.DbUtils;
import com.quavatra.base.listener.StatusCallback;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.util.UiUtil;
import com.quavatra.base.view.LoadingDialog;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.account.AccountManager;
import com.quavatra.bill.module.bill.activity.AddAccountActivity;
import com.quavatra.bill.module.bill.cloud.AccountRemote;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AccountLeftDrawer extends LinearLayout implements View.OnClickListener{

	private LinearLayout container;
	private Context context;
	private TextView allIncomeView;
	private TextView allExpenseView;
	private TextView balanceView;
	private TextView manageButton;
	private StatusCallback helper;
	/**
	 * Holds only the manage overlays of real account tiles, never those of the default or add
	 * tiles. It is cleared and refilled on every reload, and an empty list blocks entering manage
	 * mode.
	 */
	private List<View> itemViews = new ArrayList<View>();
	/**
	 * 总支出
	 */
	private float totalExpense = 0;
	/**
	 * 总收入
	 */
	private float totalIncome = 0;
	/**
	 * Points at the most recently constructed drawer; each constructor call overwrites it.
	 */
	public static AccountLeftDrawer instance;

	public AccountLeftDrawer(Context context, StatusCallback helper) {
		super(context);
		this.context = context;
		instance = this;
		this.helper = helper;
		LayoutInflater.from(context).inflate(R.layout.account_left_drawer, this);
		container = ((LinearLayout)findViewById(R.id.container));
		allIncomeView = findViewById(R.id.allshouru);
		allExpenseView = findViewById(R.id.allzhichu);
		balanceView = findViewById(R.id.allyue);
		manageButton = findViewById(R.id.manage);
		manageButton.setOnClickListener(manageClickListener);
		// Builds the grid and the totals right away, so the views looked up above must already
		// exist.
		reloadAccounts();
	}

	//管理按钮的监听器
	private OnClickListener manageClickListener = new OnClickListener() {
		public void onClick(View v) {
			// The button text is the mode: "管理" means overlays are hidden and a tap enters manage
			// mode; any other text means a tap leaves it.
			if (manageButton.getText().toString().equals("管理")) {
				// The default and add tiles have no overlay, so with no stored accounts there is
				// nothing to manage and the mode stays off.
				if (itemViews.size() == 0) {
					ToastUtil.showShortToast("没有可编辑账本");
					return;
				}
				manageButton.setText("完成");
			} else {
				manageButton.setText("管理");
			}
			updateItemVisibility();
		}
	};

	/**
	 * Shows every overlay while the text is "完成" and hides them otherwise. reloadAccounts calls it
	 * at the end so a rebuilt grid keeps the current mode.
	 */
	private void updateItemVisibility() {
		if (manageButton.getText().toString().equals("完成")) {
			for (int i=0; i < itemViews.size(); i++) {
				itemViews.get(i).setVisibility(VISIBLE);
			}
		} else {
			for (int i=0; i<itemViews.size(); i++) {
				itemViews.get(i).setVisibility(INVISIBLE);
			}
		}
	}
	//删除账本
	private OnClickListener deleteClickListener = new OnClickListener() {
		public void onClick(final View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getResources().getString(R.string.app_tip));
            builder.setMessage(getResources().getString(R.string.is_delete));
            builder.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
					// bindItem tags the delete button with the AccountModel of its tile.
					final AccountModel account = (AccountModel)v.getTag();
					showProgress("正在删除...");
					// The remote delete runs first. Local bills and the account row are removed
					// only when the callback reports no error; on failure the message is toasted
					// and local data is left as it was.
					AccountRemote.deleteAccount(account, new SaveCallback() {
						public void done(AVException e) {
							dismissProgress();
							if (e == null) {
								//删除该账本相关的账单
								DeleteBuilder<BaseOrmModel, Integer> deleteBuilder = DbUtils.deleteBuilder(BillModel.class);
								try {
									// Bills are matched on the foreign account column. If this
									// delete throws, the stack trace is printed and the account
									// row below is still deleted.
									deleteBuilder.where().eq("account", account);
									deleteBuilder.delete();
								} catch (SQLException sqlException) {
									sqlException.printStackTrace();
								}
								DbUtils.delete(account);
								// Forcing "完成" here and then calling performClick below toggles
								// the text to "管理" and hides the overlays, so a successful delete
								// always leaves manage mode, whatever the mode was before.
								manageButton.setText("完成");
								// If the deleted book was the selected one, the selection falls
								// back to the default book (null).
								if (account.select) {
									AccountManager.setSelectedAccount(null);
								}
								reloadAccounts();
								for (int i=0; i < itemViews.size(); i++) {
									itemViews.get(i).setVisibility(VISIBLE);
								}
								manageButton.performClick(); //执行管理按钮点击操作
							} else {
								ToastUtil.showShortToast(e.getMessage());
							}
						}
					});
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
		}
	};

	//编辑账本
	private OnClickListener modifyClickListener = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(getContext(), AddAccountActivity.class);
			// Passes the tile's account so AddAccountActivity opens with that account.
			intent.putExtra("account", (AccountModel)v.getTag());
			getContext().startActivity(intent);
		}
	};



	/**
	 * Rebuilds the grid from scratch. It resets both totals, which bindSummary then adds to for
	 * the default tile and for each account tile. The layout has N + 2 cells: the default at index
	 * 0, accounts at 1..N, and add at N + 1.
	 */
	public void reloadAccounts() {
		totalExpense = totalIncome = 0;
		container.removeAllViews();
		itemViews.clear();
		List<AccountModel> allAccounts = AccountManager.getAllAccounts();
		// Rows needed for N + 2 cells, rounded up. For example, N = 3 gives 5 cells: 5 / 2 = 2,
		// and the odd remainder adds a third row.
		int count = (allAccounts.size() + 2) / 2;
		if ((allAccounts.size() + 2) % 2 == 1) {
			count++;
		}
		int index = -1;
		for (int i = 0; i < count; i++) {
			View rowView = LayoutInflater.from(getContext()).inflate(R.layout.account_left_drawer_item, null);
			container.addView(rowView);
			RelativeLayout.LayoutParams lp;
			//左侧
			index++;
			// Both columns share this size with a 10:8 height-to-width ratio. For example, with a
			// 1080px screen and 60dp = 180px, width = 432 - 180 = 252 and height = 315.
			int width = AppConfig.screenWidth * 8 / 20 - UiUtil.dpToPx(60);
			int height = width * 10 / 8;
			lp = new RelativeLayout.LayoutParams(width, height);
			TextView nameView = (TextView)rowView.findViewById(R.id.name1);
			final View manageItemView = rowView.findViewById(R.id.manage_item1);
			nameView.setLayoutParams(lp);
			manageItemView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
			TextView incomeView = (TextView)rowView.findViewById(R.id.shouru1);
			TextView expenseView = (TextView)rowView.findViewById(R.id.zhichu1);
			View selectView = rowView.findViewById(R.id.select1);
			AccountModel account = null;
			// The left cell of row i has index 2i and shows account 2i - 1 when it exists. Row 0
			// is always the default tile. When 2i equals N + 1, account stays null and bindItem
			// draws the add tile.
			if (allAccounts.size() > i*2-1 && index != 0) {
				account = allAccounts.get(index-1);
			}
			bindItem(index, nameView, incomeView, selectView, expenseView, manageItemView, account, allAccounts.size() + 1);
			//右侧item
			index++;
			lp = new RelativeLayout.LayoutParams(width, height);
			nameView = (TextView)rowView.findViewById(R.id.name2);
			final View manageItemView2 = rowView.findViewById(R.id.manage_item2);
			nameView.setLayoutParams(lp);
			manageItemView2.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
			incomeView = (TextView)rowView.findViewById(R.id.shouru2);
			expenseView = (TextView)rowView.findViewById(R.id.zhichu2);
			selectView = rowView.findViewById(R.id.select2);
			account = null;
			// The right cell has index 2i + 1 and shows account 2i when it exists and is not the
			// add position. For example, with N = 2, row 1's right cell has index 3 = N + 1 and
			// becomes the add tile.
			if (allAccounts.size() > i*2 && index != allAccounts.size() + 1) {
				account = allAccounts.get(i*2);
			} else {
				// An index past the add position happens only when the cell count is odd, such as
				// index 5 with N = 3. That slot is hidden and skips bindItem, so it gets no
				// overlay and no click listener.
				if (index > allAccounts.size() + 1) {
					//隐藏多余的项
					nameView.setVisibility(INVISIBLE);
					incomeView.setVisibility(INVISIBLE);
					expenseView.setVisibility(INVISIBLE);
					selectView.setVisibility(GONE);
					continue;
				}
			}
			bindItem(index, nameView, incomeView, selectView, expenseView, manageItemView2, account, allAccounts.size() + 1);
		}
		// The totals come only from the bindSummary calls during this rebuild; the add tile adds
		// nothing.
		allIncomeView.setText(AppHelper.formatFloat(totalIncome));
		allExpenseView.setText(AppHelper.formatFloat(totalExpense));
		balanceView.setText("余额：" + AppHelper.formatFloat(totalIncome - totalExpense));
		updateItemVisibility();
	}

	/**
	 * Fills one tile by index: 0 is the default book, size (N + 1) is the add tile, and anything
	 * else is the given account. The name view's tag records the kind for onClick: null, "add" or
	 * the AccountModel.
	 */
	private void bindItem(int index, TextView nameView, TextView incomeView, View selectView,
						  TextView expenseView, View manageItemView, AccountModel account, int size) {
		AccountModel selectedAccount = AccountManager.getSelectedAccount();
		if (index == 0) {
			nameView.setText("默认账本");
			nameView.setBackgroundResource(R.drawable.account_bg_1);
			nameView.setTextColor(Color.WHITE);
			nameView.setTag(null);
			// The default tile shows the check mark only when no account is selected.
			if (selectedAccount == null) {
				selectView.setVisibility(VISIBLE);
			} else {
				selectView.setVisibility(GONE);
			}
			bindSummary(null, incomeView, expenseView);
		} else if (index == size) {
			nameView.setText("添加账本");
			nameView.setBackgroundResource(R.drawable.account_bg_add);
			nameView.setTextColor(0xffb8b8b8);
			nameView.setTag("add");
			incomeView.setVisibility(INVISIBLE);
			expenseView.setVisibility(INVISIBLE);
			selectView.setVisibility(GONE);
		} else {
			// The overlay and both of its buttons carry the account so the delete and edit
			// listeners can read it from the clicked view.
			manageItemView.setTag(account); //保存账本model与视图
			manageItemView.findViewById(R.id.delete).setTag(account);
			manageItemView.findViewById(R.id.modify).setTag(account);
			manageItemView.findViewById(R.id.delete).setOnClickListener(deleteClickListener);
			manageItemView.findViewById(R.id.modify).setOnClickListener(modifyClickListener);
			itemViews.add(manageItemView);
			//bind数据
			bindSummary(account, incomeView, expenseView);
			//名字
			StringBuffer buffer = new StringBuffer();
			// Copies the name character by character; the shown text equals account.name.
			char[] chars = account.name.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				buffer.append(chars[i]);
			}
			nameView.setText(buffer.toString());
			nameView.setTag(account);
			//判断选择状态
			if (selectedAccount != null && selectedAccount.name.equals(account.name)) {
				selectView.setVisibility(VISIBLE);
			} else {
				selectView.setVisibility(GONE);
			}
			//计算背景
			switch (account.colorIndex)
			{
				// Values 1 to 8 choose the matching background; any other value, including 0,
				// falls back to account_bg_1.
				case 1:
					nameView.setBackgroundResource(R.drawable.account_bg_1);
					break;
				case 2:
					nameView.setBackgroundResource(R.drawable.account_bg_2);
					break;
				case 3:
					nameView.setBackgroundResource(R.drawable.account_bg_3);
					break;
				case 4:
					nameView.setBackgroundResource(R.drawable.account_bg_4);
					break;
				case 5:
					nameView.setBackgroundResource(R.drawable.account_bg_5);
					break;
				case 6:
					nameView.setBackgroundResource(R.drawable.account_bg_6);
					break;
				case 7:
					nameView.setBackgroundResource(R.drawable.account_bg_7);
					break;
				case 8:
					nameView.setBackgroundResource(R.drawable.account_bg_8);
					break;
				default:
					nameView.setBackgroundResource(R.drawable.account_bg_1);
					break;
			}
		}
		// Every bound tile, including the add tile, routes taps to onClick, which decides the
		// action from the name view's tag.
		nameView.setOnClickListener(this);
	}

	/**
	 * 账本item绑定
	 * @param account
	 * @param incomeView
	 * @param expenseView
	 */
	private void bindSummary(AccountModel account, TextView incomeView, TextView expenseView) {
		// Sums one book's bills. A null account selects bills with no account link, which is the
		// default book. The sums are shown on the tile and added to the drawer totals.
		QueryBuilder builder = DbUtils.queryBuilder(BillModel.class);
		List list = null;
		try {
			if (account == null) { //说明选中默认账本
				builder.where().isNull("account");
			} else {
				builder.where().eq("account", account);
			}
			list = builder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// If the query threw, list is still null: the tile shows zeros and the totals are not
		// changed.
		if (list == null) {
			incomeView.setText("收入:0.00");
			expenseView.setText("支出:0.00");
		} else {
			float income = 0;
			float expense = 0;
			for (int i=0; i < list.size(); i++) {
				BillModel bill = (BillModel)list.get(i);
				// Type 1 counts as income and any other type as expense. For example, bills of 100
				// (type 1) and 30 (type 2) give income 100 and expense 30.
				if (bill.type == 1){
					income += bill.value;
				} else {
					expense += bill.value;
				}
			}
			totalIncome += income;
			totalExpense += expense;
			incomeView.setText("收入:" + AppHelper.formatFloat(income));
			expenseView.setText("支出:" + AppHelper.formatFloat(expense));
		}
	}

	/**
	 * A null tag selects the default book, the "add" tag opens the add screen, and any other tag
	 * is taken as an AccountModel and selected. No reload happens here.
	 */
	public void onClick(View v) {
        Object tag = v.getTag();
        if (tag == null) {
            AccountManager.setSelectedAccount(null);
        } else if (tag instanceof String) {
            String string = (String)tag;
            if (string.equals("add")) {
                // When requireLogin returns true, the add screen is not opened; otherwise it
                // starts for a result with request code 100.
                if (LoginGuard.requireLogin((Activity)getContext(), helper)) {
                    return;
                }
                Intent intent = new Intent(getContext(), AddAccountActivity.class);
                ((Activity)getContext()).startActivityForResult(intent, 100);
            }
        } else {
            AccountModel account = (AccountModel)tag;
            AccountManager.setSelectedAccount(account);
        }
	}

	private LoadingDialog progressDialog = null;

	/**
	 * Creates one cancelable dialog on first use and reuses it. Each later call only shows it if
	 * hidden and replaces the message.
	 */
	public void showProgress(String message) {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(getContext());
			progressDialog.setCancelable(true);
		}
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		progressDialog.messageView.setText(message);
	}

	public void dismissProgress() {
		// Dismissal is posted as a Runnable through AppContext.post2 rather than run inline, and
		// it checks that the dialog exists and is still showing.
		AppContext.post2(new Runnable() {
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}
}
