/*
 * Shows the budget list and leads into the cycle settings. start sends the user straight to
 * CycleSettingActivity when no total budget is saved, and otherwise opens this list. The right
 * button requires a signed-in AVUser before it opens CycleSettingActivity for a result, and an OK
 * result rebuilds the list.
 */
package com.quavatra.bill.module.settings.account.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.listener.StatusCallback;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.settings.SettingMainView;
import com.quavatra.bill.module.settings.account.UserSettingStore;
import com.quavatra.bill.module.settings.account.activity.budget.BudgetListAdapter;

public class BudgetActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView rightButton;
    private BudgetListAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_budget);

        initViews();

        setupRecycler();

        setListeners();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        rightButton = (TextView) findViewById(R.id.tvRight);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

    }

    /**
     * Each call creates a new BudgetListAdapter, which is how onActivityResult refreshes the list.
     */
    private void setupRecycler() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BudgetListAdapter();
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == rightButton) {
            // Without a signed-in user a login dialog is shown. Its callback re-clicks the right
            // button whatever the status, so onClick checks the user again and either proceeds or
            // prompts once more.
            if (AVUser.getCurrentUser() == null) {
                ToastUtil.showShortToast("该功能登录后可以使用，请先登录");
                SettingMainView.showLoginDialog(this, new StatusCallback() {
                    @Override
                    public void onStatus(String status, int code) {
                        rightButton.performClick();
                    }
                });
                return;
            }
            Intent intent = new Intent(this, CycleSettingActivity.class);
            startActivityForResult(intent, 1000);
        }
    }

    public static void start(final Activity activity) {
        // An empty totalBudget sends the user to the settings screen instead of the list, started
        // without a result.
        if (TextUtils.isEmpty(UserSettingStore.getSettings().totalBudget)) {
            Intent intent = new Intent(activity, CycleSettingActivity.class);
            activity.startActivity(intent);
            return;
        }
        Intent intent = new Intent(activity, BudgetActivity.class);
        activity.startActivity(intent);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code isn't checked, so any OK result, such as one from the 1000 request to
        // CycleSettingActivity, rebuilds the adapter.
        if (resultCode == RESULT_OK) {
            setupRecycler();
        }
    }
}
