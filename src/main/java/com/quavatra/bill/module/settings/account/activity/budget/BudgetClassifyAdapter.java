/*
 * Lists category budgets from a list the caller owns. moveItem reorders that list in place for
 * drag sorting and tells RecyclerView of the move. A row tap opens AddBudgetClassifyActivity for
 * that row's bean.
 */
package com.quavatra.bill.module.settings.account.activity.budget;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavatra.bill.R;
import com.quavatra.bill.module.settings.account.activity.AddBudgetClassifyActivity;
import com.quavatra.bill.module.settings.account.model.UserSettingModel;

import java.util.List;

/**
 * 分类预算列表：拖动排序直接改动传入的列表，点击一行进入编辑
 */
public class BudgetClassifyAdapter extends RecyclerView.Adapter<BudgetClassifyAdapter.ClassifyHolder> {

    /**
     * Kept by reference, so moves made here show up in the caller's list too.
     */
    private List<UserSettingModel.BudgetClassifyBean> list;

    public BudgetClassifyAdapter(List<UserSettingModel.BudgetClassifyBean> list) {
        this.list = list;
    }

    public void moveItem(int from, int to) {
        // Removal happens before insertion, so to is read against the shortened list: moving 0 to
        // 2 in [a, b, c] gives [b, c, a].
        list.add(to, list.remove(from));
        notifyItemMoved(from, to);
    }

    @Override
    public ClassifyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_budget_item, parent, false);
        return new ClassifyHolder(view);
    }

    @Override
    public void onBindViewHolder(final ClassifyHolder holder, int position) {
        final UserSettingModel.BudgetClassifyBean bean = list.get(position);
        holder.name.setText(bean.name);
        holder.budget.setText(bean.budget);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bean captured at bind time is passed, so the edit screen gets that row's
                // object.
                AddBudgetClassifyActivity.start((Activity) v.getContext(), bean);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ClassifyHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView budget;

        ClassifyHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            budget = (TextView) itemView.findViewById(R.id.budget);
        }
    }
}
