/*
 * Holds one page's orders and binds each to an OrderViewHolder, passing itself so the holder can
 * report changes back. Each adapter knows its page position, the array of all page adapters and
 * the hosting activity. A status change confirmed by the server goes through cancelAcrossTabs,
 * which visits every page adapter. A deletion goes through removeOrder, which touches only this
 * page's list. Both paths redraw the list and ask the activity to refresh an empty view.
 */
package com.beldenia.commerce.module.order.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldenia.commerce.R;
import com.beldenia.commerce.module.order.OrderMainActivity;
import com.beldenia.commerce.module.order.viewholder.OrderViewHolder;
import com.beldenia.commerce.module.order.model.OrderedModel;
import com.beldenia.commerce.status.OrderStatus;

import java.util.ArrayList;
import java.util.List;

public class OrderRecyclerAdapter extends RecyclerView.Adapter {

    private List<OrderedModel> orderList = new ArrayList<>();

    private int position;
    private OrderRecyclerAdapter[] siblings;
    private OrderMainActivity activity;


    public OrderRecyclerAdapter(int position, OrderRecyclerAdapter[] siblings, OrderMainActivity activity) {
        this.position = position;
        this.siblings = siblings;
        this.activity = activity;
    }

    /**
     * Appends to the end with no notify call, so a redraw is up to the caller.
     */
    public void addOrders(List orders) {
        orderList.addAll(orders);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_order, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((OrderViewHolder) holder).bind(orderList.get(position), this);
    }


    @Override
    public int getItemCount() {
        if (orderList == null) {
            return 0;
        } else {
            return orderList.size();
        }
    }

    public void clear() {
        orderList.clear();
    }


    /**
     * Passes each sibling its own index i rather than this adapter's position, so every page
     * decides for itself whether to keep or drop the order.
     */
    public void cancelAcrossTabs(OrderedModel order, String status) {
        for (int i = 0; i < siblings.length; i++) {
            siblings[i].cancelInTab(order, status, i);
        }
    }

    // Tab 0 lists all orders and keeps the entry; the other tabs drop it
    private void cancelInTab(OrderedModel order, String status, int position) {
        for (int i = 0; i < orderList.size(); i++) {
            OrderedModel om = orderList.get(i);
            // Matches by objectId, so a different OrderedModel instance for the same order still
            // matches.
            if (om.objectId.equals(order.objectId)) {
                // Marks the matching entry with the status just sent to the server.
                om.status = status;
                if (position != 0) {
                    orderList.remove(om);
                }
                activity.updateTabEmptyView(position);
                // Redraws every row of this page. The activity call just before it refreshes that
                // page's empty view using the same index.
                notifyDataSetChanged();
            }
        }
    }


    public void removeOrder(OrderedModel order) {
        OrderedModel om;
        for (int i = 0; i < orderList.size(); i++) {
            om = orderList.get(i);
            if (om.objectId.equals(order.objectId)) {
                // The order is stamped with buyerStatusLabels[5] before removal. The empty view
                // refreshed is always page 0's, whichever page this adapter serves.
                om.status = OrderStatus.buyerStatusLabels[5];
                orderList.remove(om);
                activity.updateTabEmptyView(0);
                notifyDataSetChanged();
            }
        }
    }


}
