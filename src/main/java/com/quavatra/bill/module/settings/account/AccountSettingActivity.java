/*
 * Shows the account settings entries and runs the flow that clears ledgers. The category, cycle
 * and budget rows open other screens, and the cycle screen requires a logged-in user. The clear
 * row leads through a confirmation dialog, then a picker where the user ticks ledgers into
 * selectedAccounts, then clearSelectedAccounts. That method runs a background task which, for each
 * chosen ledger, deletes its bills from the local database and then deletes their uploaded copies
 * from the cloud in batches. The task posts progress to a dialog through runOnUiThread, using the
 * progressValue and currentAccountName fields that it writes.
 */
package com.quavatra.bill.module.settings.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.util.UiUtil;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.DbUtils;
import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.listener.StatusCallback;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.view.WarpLinearLayout;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.account.AccountManager;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.settings.SettingMainView;
import com.quavatra.bill.module.settings.account.activity.BudgetActivity;
import com.quavatra.bill.module.settings.account.activity.CycleSettingActivity;
import com.quavatra.bill.module.settings.category.CategoryActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountSettingActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private LinearLayout cycleLayout;
    private LinearLayout categoryLayout;
    private LinearLayout budgetLayout;
    private LinearLayout rubbishLayout;
    private ImageView backImage;

    /**
     * Each dialog is created once per activity and reused; every showing replaces its content
     * view.
     */
    private Dialog selectDialog = null;
    private Dialog progressDialog = null;
    private ProgressBar progressBar = null;
    private TextView progressText = null;

    /**
     * Holds the ticked ledgers, keyed by name, so two ledgers with the same name share one entry.
     * It is rebuilt each time the picker opens and is read by the clearing task.
     */
    private HashMap<String, AccountModel> selectedAccounts;
    /**
     * Percentage of the current ledger's cloud batches that have been deleted, from 0 to 100.
     */
    private int progressValue;
    private String currentAccountName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_account);

        initViews();
        onInitData();
        bindListeners();

    }

    private void initViews() {
        backImage = (ImageView) findViewById(R.id.imgBack);
        categoryLayout = (LinearLayout) findViewById(R.id.layoutCategory);
        budgetLayout = (LinearLayout) findViewById(R.id.layoutBudget);
        cycleLayout = (LinearLayout) findViewById(R.id.layoutCycle);
        rubbishLayout = (LinearLayout) findViewById(R.id.layoutRubbish);

        // 默认：白色背景
        categoryLayout.setBackground(DrawableUtils.createSelector(Color.WHITE, 0xFFF0F0F0));
        budgetLayout.setBackground(DrawableUtils.createSelector(Color.WHITE, 0xFFF0F0F0));
        cycleLayout.setBackground(DrawableUtils.createSelector(Color.WHITE, 0xFFF0F0F0));
        rubbishLayout.setBackground(DrawableUtils.createSelector(Color.WHITE, 0xFFF0F0F0));
    }

    private void onInitData() {

    }

    private void bindListeners() {
        backImage.setOnClickListener(this);
        categoryLayout.setOnClickListener(this);
        budgetLayout.setOnClickListener(this);
        cycleLayout.setOnClickListener(this);
        rubbishLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == backImage) {
            finish();
        } else if (v == categoryLayout) {
            startActivity(new Intent(this, CategoryActivity.class));
        } else if (v == cycleLayout) {
            // With no logged-in user the login dialog is shown. Its callback clicks this row
            // again, which repeats this check, so the cycle screen opens only once a user is
            // present.
            if (AVUser.getCurrentUser() == null) {
                ToastUtil.showShortToast("该功能登录后可以使用，请先登录");
                SettingMainView.showLoginDialog(this, new StatusCallback() {
                    @Override
                    public void onStatus(String status, int requestCode) {
                        cycleLayout.performClick();
                    }
                });
                return;
            }
            startActivity(new Intent(this, CycleSettingActivity.class));
        } else if (v == budgetLayout) {
            BudgetActivity.start(this);
        } else if (v == rubbishLayout) {
            // Clearing takes two confirmations: this dialog, then the ledger picker opened from
            // its positive button.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("账本清空后数据无法再恢复，请确认是否清空数据");
            builder.setNegativeButton("不，我再想想", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("是的，我要清空", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showAccountSelectDialog();
                }
            });
            builder.show();
        }
    }

    private void showAccountSelectDialog() {
        // A new map on every opening, so ticks from an earlier opening do not carry over.
        selectedAccounts = new HashMap<>();
        final List<AccountModel> accounts = AccountManager.getAllAccounts();
        // Bills with no account belong to the default ledger, which has no AccountModel of its
        // own. A placeholder holding only that name is put first so it can be ticked like any
        // other ledger.
        AccountModel accountModel = new AccountModel();
        accountModel.name = "默认账本";
        accounts.add(0, accountModel);

        if (selectDialog == null) {
            selectDialog = new Dialog(this);
        }
        View accountSelectView = LayoutInflater.from(this).inflate(R.layout
                .view_account_select, null);
        final WarpLinearLayout warpLayoutAccount = (WarpLinearLayout) accountSelectView
                .findViewById
                        (R.id.layoutAccount);
        TextView tvCancel = (TextView) accountSelectView.findViewById(R.id.tvCancel);
        TextView tvOK = (TextView) accountSelectView.findViewById(R.id.tvOk);
        TextView tvTitle = (TextView) accountSelectView.findViewById(R.id.text);
        tvTitle.setText("请选择要清空的账本:");
        // Cancel empties the selection and closes the picker without deleting anything.
        tvCancel.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (selectedAccounts != null) {
                    selectedAccounts.clear();
                }
                selectDialog.dismiss();
            }
        });
        tvOK.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                // An empty selection keeps the picker open and shows a hint instead of clearing.
                if (selectedAccounts != null && selectedAccounts.size() == 0) {
                    ToastUtil.showShortToast("请至少选择一个账本");
                    return;
                }
                clearSelectedAccounts();

                selectDialog.dismiss();
            }
        });
        for (int i = 0; i < accounts.size(); i++) {
            String account = accounts.get(i).name;

            View itemView = LayoutInflater.from(this).inflate(R.layout
                    .view_account_select_item, null);
            final CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.cbAccount);
            checkBox.setTag(i);

            // Only the first row, the default ledger, starts ticked and in the map; ticked rows
            // use white text and unticked rows use font_color.
            if (i == 0) {
                selectedAccounts.put(account, accounts.get(i));
                checkBox.setChecked(true);
                checkBox.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else {
                selectedAccounts.remove(account);
                checkBox.setChecked(false);
                checkBox.setTextColor(ContextCompat.getColor(this, R.color.font_color));
            }

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The row index is read back from the tag set above, which links this box to
                    // its AccountModel in accounts.
                    int position = Integer.parseInt(checkBox.getTag().toString());
                    if (isChecked) {
                        selectedAccounts.put(accounts.get(position).name, accounts.get(position));
                        checkBox.setTextColor(ContextCompat.getColor(AccountSettingActivity
                                .this, R.color.white));
                    } else {
                        selectedAccounts.remove(accounts.get(position).name);
                        checkBox.setTextColor(ContextCompat.getColor(AccountSettingActivity
                                .this, R.color.font_color));
                    }
                }
            });
            checkBox.setText(account);

            warpLayoutAccount.addView(itemView);
        }
        selectDialog.setContentView(accountSelectView);

        selectDialog.show();

        // The picker is centred, and its width is the screen width minus 100dp.
        WindowManager.LayoutParams params = selectDialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = AppConfig.screenWidth - UiUtil.dpToPx(100.0F);
        selectDialog.onWindowAttributesChanged(params);
    }

    private void clearSelectedAccounts() {
        if (progressDialog == null) {
            progressDialog = new Dialog(this);
        }
        // The layout is inflated again on every call, and progressText and progressBar are pointed
        // at the new views that the task updates.
        View progressView = LayoutInflater.from(this).inflate(R.layout.dialog_progress_clear_account, null);
        progressText = (TextView) progressView.findViewById(R.id.text);
        progressText.setText("正在清空账本：");
        progressBar = (ProgressBar) progressView.findViewById(R.id.progress);
        progressDialog.setContentView(progressView);
        progressDialog.show();

        WindowManager.LayoutParams params = progressDialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = AppConfig.screenWidth - UiUtil.dpToPx(50.0F);
        // Not cancelable, so the progress dialog stays on screen until the task dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.onWindowAttributesChanged(params);

        // The deletions run off the UI thread; every view change inside this task goes through
        // runOnUiThread.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // For each selected ledger, the task reads its bills, collects the cloud ids
                    // of those that have one, deletes the local rows, and then deletes the cloud
                    // copies in batches.
                    if (selectedAccounts != null && selectedAccounts.size() > 0) {
                        for (Map.Entry<String, AccountModel> entry : selectedAccounts.entrySet()) {
                            // 1.清除数据库
                            QueryBuilder queryBuilder = DbUtils.queryBuilder(BillModel.class);
                            Where where = queryBuilder.where();
                            // The default ledger placeholder matches bills whose account column is
                            // null; any other ledger matches bills whose account column equals
                            // that model.
                            if ("默认账本".equals(entry.getValue().name)) {
                                where.isNull("account");
                            } else {
                                where.eq("account", entry.getValue());
                            }
                            List<BillModel> billModels = queryBuilder.orderBy("time", false)
                                    .query();
                            // The ids are gathered before the local delete because the rows and
                            // their objectId values are gone afterwards. Bills with an empty
                            // objectId are left out of the cloud delete.
                            List<AVObject> uploadedBills = new ArrayList<>();
                            for (int i = 0; i < billModels.size(); i++) {
                                if (!TextUtils.isEmpty(billModels.get(i).objectId)) {
                                    // createWithoutData builds a reference from only the class
                                    // name and the id, which is all deleteAll needs.
                                    uploadedBills.add(AVObject.createWithoutData(BillModel.class.getSimpleName
                                            (), billModels.get(i).objectId));
                                }
                            }

                            // The delete repeats the query's where clause, so it removes the same
                            // set of bills that was just listed.
                            DeleteBuilder<BaseOrmModel, Integer> deleteBuilder = DbUtils.deleteBuilder(BillModel.class);
                            Where<BaseOrmModel, Integer> deleteWhere = deleteBuilder.where();
                            if ("默认账本".equals(entry.getValue().name)) {
                                deleteWhere.isNull("account");
                            } else {
                                deleteWhere.eq("account", entry.getValue());
                            }
                            deleteBuilder.delete();
                            // 2.清除云端数据库
                            currentAccountName = entry.getValue().name;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressText.setText("正在删除" + currentAccountName);
                                }
                            });

                            // Example: 25 uploaded bills give batches of 9, 8 and 8. With no
                            // uploaded bills, one empty batch is returned, so the progress still
                            // reaches 100.
                            List<List<AVObject>> lists = splitList(uploadedBills, 10);
                            for (int i = 0; i < lists.size(); i++) {
                                AVObject.deleteAll(lists.get(i));
                                // Integer percentage of batches done: with 3 batches the values
                                // are 33, 66, then 100.
                                progressValue = (i + 1) * 100 / lists.size();
                                if (progressValue > 100) {
                                    progressValue = 100;
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setProgress(progressValue);
                                    }
                                });
                            }
                        }
                    }

                    dismissDialog(progressDialog);

                    ToastUtil.showShortToast("清理完毕！");
                    // The main screen is refreshed on the UI thread only when its static instance
                    // is set, so it shows the cleared ledgers.
                    if (BillMainActivity.instance != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BillMainActivity.instance.refreshBillView();
                            }
                        });
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    dismissDialog(progressDialog);
                    ToastUtil.showShortToast("本地数据删除失败：" + e.getMessage());
                } catch (AVException e) {
                    e.printStackTrace();
                    dismissDialog(progressDialog);
                    ToastUtil.showShortToast("云端数据删除失败：" + e.getMessage());
                }
            }
        });
    }

    /**
     * Posts the dismiss to the UI thread so the background task can call this method.
     */
    private void dismissDialog(final Dialog dialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Splits a list into consecutive subList views backed by the input. The chunk count is size /
     * 10 + 1, each chunk gets size / count items, and the first size % count chunks get one extra.
     * Example: 25 items give count 3, number 8, left 1, so the chunks are [0,9), [9,17) and
     * [17,25). Ten items give two chunks of 5, and an empty list gives one empty chunk.
     */
    public static <T> List<List<T>> splitList(List<T> list, int maxCount) {
        List<List<T>> result = new ArrayList<List<T>>();
        int count = list.size() / 10 + 1; //计算页数
        int left = list.size() % count;    //取余数
        int number = list.size() / count; //每页的数据量
        int offset = 0;  //开始取数据的位置
        for (int i = 0; i < count; i++) {
            List<T> value;
            if (left > 0) {
                // offset counts the extra items already handed out, which shifts each later
                // chunk's start by that many.
                value = list.subList(i * number + offset, (i + 1) * number + offset + 1);
                left--;
                offset++;
            } else {
                value = list.subList(i * number + offset, (i + 1) * number + offset);
            }
            result.add(value);
        }
        return result;
    }

}
