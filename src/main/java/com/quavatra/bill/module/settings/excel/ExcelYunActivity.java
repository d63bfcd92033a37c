/*
 * Lists the current user's spreadsheet backups stored as cloud objects, uploads the locally
 * exported spreadsheet as a new backup, and removes an entry on long press. onCreate finds the
 * views, starts the first query in initData, then attaches the listeners. The adapter is the
 * shared state: a query result replaces its data, a successful upload inserts at the top, and a
 * delete removes one row. The selected state of noticeView marks the empty case; it is set while
 * the list is loading or becomes empty and cleared once any bill is shown.
 */
package com.quavatra.bill.module.settings.excel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;

import java.io.File;
import java.util.List;

public class ExcelYunActivity extends BaseSwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemLongClickListener {

    private Context context;
    private ImageView backImage;
    private TextView yunButton;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private TextView noticeView;

    /**
     * Cloud class used by the query, the new backup record and the delete flag.
     */
    private final String yunClassName = "YunBill";
    private YunBillAdapter adapter = null;
    /**
     * One instance serves both the back and the upload views; onSafeClick tells them apart by
     * identity.
     */
    private ButtonClickHandler clickHandler = new ButtonClickHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_excel_yun);
        initViews();
        // initData starts the first query before listeners are bound, so the spinner for that load
        // is turned on by hand rather than by a swipe.
        initData();
        bindListeners();
    }

    private void initViews() {
        backImage = (ImageView) findViewById(R.id.imgBack);
        yunButton = (TextView) findViewById(R.id.yun);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        listView = (ListView) findViewById(R.id.lvYun);
        noticeView = (TextView) findViewById(R.id.tvNotice);
    }

    private void initData() {
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bg_color));
        refreshLayout.setRefreshing(true);
        adapter = new YunBillAdapter();
        noticeView.setSelected(true);
        listView.setAdapter(adapter);
        this.loadCloudBills();
    }

    private void bindListeners() {
        refreshLayout.setOnRefreshListener(this);
        backImage.setOnClickListener(clickHandler);
        yunButton.setOnClickListener(clickHandler);
        listView.setOnItemLongClickListener(this);
    }

    /**
     * Asks the server for the current user's records whose delete flag is 0, newest first, so
     * records flagged by a long press are hidden. On an error or a null list only the spinner
     * stops, and the old rows stay.
     */
    private void loadCloudBills() {
        AVQuery<AVObject> avQuery = new AVQuery<>(yunClassName);
        avQuery.whereEqualTo("user", AVUser.getCurrentUser());
        avQuery.whereEqualTo("delete", 0);
        avQuery.orderByDescending("createdAt");
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                refreshLayout.setRefreshing(false);
                if (e == null && list != null) {
                    // An empty result leaves the notice as it was; only the delete path selects it
                    // again.
                    if (list.size() > 0)
                        noticeView.setSelected(false);
                    adapter.setData(list);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs only after onSafeClick found the exported file. Disabling the button keeps a second
     * upload from starting until one of the two callbacks below turns it back on.
     */
    private void backupToCloud() {

        showLoading("正在备份...");
        yunButton.setEnabled(false);
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // With an empty account the substring call below throws after the file is
                    // already uploaded, and the catch treats it like a failed upload.
                    String date = AppHelper.getString("bill_date");
                    String account = AppHelper.getString("bill_account");
                    // Same path as the existence check in onSafeClick; both join deviceId and
                    // "export/bill.xls" with no separator.
                    File file = new File(AppConfig.deviceId + "export/bill.xls");
                    // The upload name is the hash of "date_account" plus ".xls", so the same date
                    // and account always give the same name; the hash may be negative, giving a
                    // leading minus sign.
                    AVFile avFile = AVFile.withAbsoluteLocalPath((date + "_" + account).hashCode() + ".xls", file.getAbsolutePath());
                    // Blocking upload; this is why the work runs on TaskExecutor rather than the
                    // UI thread. A failure here skips the record save and lands in the catch,
                    // where loading is hidden and the button enabled again.
                    avFile.save();
                    String fileUrl = avFile.getUrl();
                    // Final so the save callback can put this same object into the adapter.
                    final AVObject bill = new AVObject(yunClassName);
                    bill.put("user", AVUser.getCurrentUser());
                    bill.put("url", fileUrl);
                    bill.put("date", date);
                    // the stored account drops its first character
                    bill.put("account", account.substring(1, account.length()));
                    // A flag of 0 matches the query filter, so the record also shows up on later
                    // refreshes.
                    bill.put("delete", 0);
                    bill.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(final AVException e) {
                            // Runs whether or not the save failed; the new bill is only added to
                            // the list when the server accepted it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    yunButton.setEnabled(true);
                                    if (e != null)
                                        return;
                                    noticeView.setSelected(false);
                                    // Index 0 keeps the newest-first order that the query uses.
                                    adapter.addBill(bill, 0);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            yunButton.setEnabled(true);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // The spinner is set again so it shows even when refresh is started from code;
        // loadCloudBills turns it off.
        refreshLayout.setRefreshing(true);
        this.loadCloudBills();
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(new String[]{"删除"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The position is the one captured when the dialog opened; which is ignored
                // because the dialog has a single item.
                AVObject bill = adapter.getBill(position);
                // A bill without an objectId has no server record to flag, so the tap does
                // nothing.
                if (!TextUtils.isEmpty(bill.getObjectId())) {
                    // The row is removed before the server save runs. The save has no callback, so
                    // if it fails the record keeps a flag of 0 and comes back on the next refresh.
                    adapter.removeBill(bill);
                    adapter.notifyDataSetChanged();
                    if (adapter.getCount() == 0)
                        noticeView.setSelected(true);
                    // soft delete: the record is only flagged on the server
                    AVObject object = AVObject.createWithoutData(yunClassName, bill.getObjectId());
                    object.put("delete", 1);
                    object.saveInBackground();
                }
            }
        });
        // The returned dialog is discarded; show builds and shows its own.
        builder.create();
        builder.show();
        // Returning true consumes the long press, so no ordinary item click follows.
        return true;
    }


    private final class ButtonClickHandler extends DebouncedClickListener {
        @Override
        public void onSafeClick(View v) {
            if (v == backImage)
                finish();
            else if (v == yunButton) {
                File file = new File(AppConfig.deviceId + "export/bill.xls");
                // Without the exported file there is nothing to upload, so the user is told to
                // export first.
                if (file.exists()) {
                    backupToCloud();
                }
                else {
                    ToastUtil.showShortToast("请先导出账单!");
                }
            }
        }
    }
}
