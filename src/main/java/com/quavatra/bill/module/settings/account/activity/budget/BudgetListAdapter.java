/*
 * Shows a read-only budget summary: row 0 is the total budget, and each later row is one entry of
 * settings.list.
 */
package com.quavatra.bill.module.settings.account.activity.budget;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavatra.bill.R;
import com.quavatra.bill.module.settings.account.UserSettingStore;
import com.quavatra.bill.module.settings.account.model.UserSettingModel;

/**
 * 预算总览：第一行总预算，其后每行一个分类预算，数据取自当前设置
 */
public class BudgetListAdapter extends RecyclerView.Adapter<BudgetListAdapter.BudgetHolder> {

    /**
     * Fetched once when the adapter is created; all rows read from this object.
     */
    private UserSettingModel settings = UserSettingStore.getSettings();

    @Override
    public BudgetHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_budget_item, parent, false);
        return new BudgetHolder(view);
    }

    @Override
    public void onBindViewHolder(BudgetHolder holder, int position) {
        if (position == 0) {
            holder.name.setText("总预算");
            // An empty or null total shows 未设置 instead of a blank.
            holder.budget.setText(TextUtils.isEmpty(settings.totalBudget) ? "未设置" : settings.totalBudget);
        } else {
            // Row positions are shifted by the total row: position 3 reads list index 2.
            UserSettingModel.BudgetClassifyBean bean = settings.list.get(position - 1);
            holder.name.setText(bean.name);
            holder.budget.setText(bean.budget);
        }
    }

    @Override
    public int getItemCount() {
        // One more than the list for the total row, so an empty list still shows one row.
        return settings.list.size() + 1;
    }

    static class BudgetHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView budget;

        BudgetHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            budget = (TextView) itemView.findViewById(R.id.budget);
        }
    }
}
