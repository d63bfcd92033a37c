/*
 * Lists the items of one order, one row per element of orderedModel.list, each bound by an
 * OrderItemHolder.
 */
package com.beldenia.commerce.module.evaluate.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldenia.commerce.R;
import com.beldenia.commerce.module.evaluate.holder.OrderItemHolder;
import com.beldenia.commerce.module.order.model.OrderedModel;

public class ChooseCommerceAdapter extends RecyclerView.Adapter {
    private OrderedModel orderedModel;

    public ChooseCommerceAdapter(OrderedModel orderedModel) {
        this.orderedModel = orderedModel;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_evaluate_choose_commerce,
                parent, false);
        return new OrderItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((OrderItemHolder) holder).bind(orderedModel.list.get(position));
    }

    @Override
    public int getItemCount() {
        // Reads the held model's list on every call, so changes to that list show after the caller
        // notifies the adapter.
        return orderedModel.list.size();
    }
}
