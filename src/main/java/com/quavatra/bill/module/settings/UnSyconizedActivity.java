/*
 * Lists the bills stored locally that have not been uploaded yet, and lets the user start an
 * upload. onCreate wires the views, loads the list and registers for SyncEvent on the EventBus.
 * When an upload finishes, onSyncEvent reruns the same query, so uploaded bills drop out of the
 * list. The sync button starts an upload only when the uploader reports pending work and no upload
 * is already running.
 */
package com.quavatra.bill.module.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.db.DbUtils;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.chart.adapter.BillListAdapter;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.sync.BillSyncManager;
import com.quavatra.bill.sync.BillUploader;
import com.quavatra.bill.sync.SyncEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UnSyconizedActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ListView listView;
    private ImageView backImage;
    private TextView syncButton;
    private BillListAdapter adapter;
    private List<BillModel> unsyncedBills = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsyconized);
        // Registering before the first load means any SyncEvent posted while this screen exists
        // triggers a reload; onDestroy undoes the registration.
        EventBus.getDefault().register(this);
        initViews();
        loadUnsyncedBills();
        bindListeners();
        // Checks the list set by loadUnsyncedBills, so the toast appears when the query returned
        // no rows; if the query threw, the field keeps its initial empty list and the toast
        // appears too.
        if (unsyncedBills == null || unsyncedBills.size() == 0) {
            ToastUtil.showShortToast("本地没有未同步账单");
        }
    }

    private void initViews() {
        backImage = (ImageView) findViewById(R.id.imgBack);
        syncButton = (TextView) findViewById(R.id.sync);
        listView = (ListView) findViewById(R.id.list);
    }

    private void loadUnsyncedBills() {
        try {
            // Selects bills whose hasUpLoaded column is false, newest time first.
            QueryBuilder queryBuilder = DbUtils.queryBuilder(BillModel.class);
            queryBuilder.where().eq("hasUpLoaded", false);
            queryBuilder.orderBy("time", false);
            unsyncedBills = queryBuilder.query();

            // The adapter is created on the first successful load only; reloads from onSyncEvent
            // just hand it the new list and refresh it.
            if (adapter == null) {
                adapter = new BillListAdapter();
                listView.setAdapter(adapter);
            }
            adapter.setBills(unsyncedBills);
            adapter.notifyDataSetChanged();
            if (unsyncedBills == null || unsyncedBills.size() == 0) {
                findViewById(R.id.empty_bg).setVisibility(View.VISIBLE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void bindListeners() {
        backImage.setOnClickListener(this);
        syncButton.setOnClickListener(this);
    }

    private void startSync() {
        if (!BillUploader.hasPendingUploads()) {
            findViewById(R.id.empty_bg).setVisibility(View.VISIBLE);
            ToastUtil.showShortToast("本地没有未同步数据");
        } else {
            // A tap while an upload is running returns here, so a second upload is not started.
            if (BillUploader.uploading) {
                return;
            }
            ToastUtil.showShortToast("正在同步数据");
            BillSyncManager.getInstance().uploadBills();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backImage) {
            finish();
        } else if (v == syncButton) {
            startSync();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops events from reaching this activity after it is destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    // Reloads the list once an upload has finished.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncEvent(SyncEvent event) {
        loadUnsyncedBills();
    }
}
