/*
 * Turns one order into list rows: an info header, the delivery address, one row per ordered item,
 * a payment summary and the order time. Each position is its own view type, so onCreateViewHolder
 * and onBindViewHolder pick the row from the index with the same checks in the same order. Both
 * rely on getItemCount to place the last two rows.
 */
package com.beldenia.commerce.module.order.detail;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldenia.commerce.R;
import com.beldenia.commerce.module.order.detail.viewholder.OrderInfoViewHolder;
import com.beldenia.commerce.module.order.detail.viewholder.OrderTimeViewHolder;
import com.beldenia.commerce.module.order.detail.viewholder.PaymentViewHolder;
import com.beldenia.commerce.module.order.model.OrderedModel;
import com.beldenia.commerce.module.settle.viewholder.CommerceItemViewHolder;
import com.beldenia.commerce.module.settle.viewholder.DeliveryAddressViewHolder;

public class OrderDetailAdapter extends RecyclerView.Adapter {

    private OrderedModel order;

    public OrderDetailAdapter(OrderedModel order) {
        this.order = order;
    }

    // Rows: order info, delivery address, ordered items, payment, order time
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
            int type) {

        // Because type equals position, the row is chosen by index; types 0 and 1 are tested first
        // and never collide with the count-relative tests, since the count is at least 4.
        if (type == 0) {
            View trade = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.view_holder_trade_result, viewGroup, false);
            return new OrderInfoViewHolder(trade);
        } else if (type == 1) {
            View addressView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.settle_viewholder_delivery, viewGroup,
                            false);
            return new DeliveryAddressViewHolder(addressView);
        } else if (type == getItemCount() - 1) {
            View timeView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.order_detail_view_holder_time, viewGroup,
                            false);
            return new OrderTimeViewHolder(timeView);
        } else if (type == getItemCount() - 2) {
            View payView = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.order_detail_view_holder_payment, viewGroup,
                    false);
            return new PaymentViewHolder(payView);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.settle_viewholder_commerce, viewGroup, false);
            return new CommerceItemViewHolder(view);
        }
    }

    /**
     * Each cast must match the holder created for the same index. Item rows start at position 2,
     * so position - 2 indexes order.list. With three items the count is 7: positions 2 to 4 bind
     * items 0 to 2, 5 is payment and 6 is time.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
            int position) {
        if (position == 0) {
            ((OrderInfoViewHolder) viewHolder).bind(order);
        } else if (position == 1) {
            ((DeliveryAddressViewHolder) viewHolder).bindAddress(
                    order.deliveryAddress, false);
        } else if (position == getItemCount() - 1) {
            ((OrderTimeViewHolder) viewHolder).bind(order);
        } else if (position == getItemCount() - 2) {
            ((PaymentViewHolder) viewHolder).bind(order);
        } else {
            ((CommerceItemViewHolder) viewHolder).bindOrder(
                    order.list.get(position - 2),
                    View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Four fixed rows surround the items; an empty list gives 4, making position 2 the payment
        // row and 3 the time row.
        return 2 + order.list.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
