/*
 * Lays out the checkout screen as a single RecyclerView: position 0 is the delivery address,
 * position 1 the payment choice, then one row per ordered item, and a final summary row. Because
 * getItemViewType returns the position itself, onCreateViewHolder and onBindViewHolder both choose
 * the holder by position. The casts in onBindViewHolder rely on the two methods testing positions
 * in the same order. The delivery address held here feeds both the address row and the summary, so
 * a change through setDeliveryAddress only appears after the adapter is notified.
 */
package com.beldenia.commerce.module.settle.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldenia.commerce.R;
import com.beldenia.commerce.module.model.order.CommerceOrderedModel;
import com.beldenia.commerce.module.settle.delivery.model.DeliveryAddressModel;
import com.beldenia.commerce.module.settle.viewholder.CommerceItemViewHolder;
import com.beldenia.commerce.module.settle.viewholder.DeliveryAddressViewHolder;
import com.beldenia.commerce.module.settle.viewholder.PaymentViewHolder;
import com.beldenia.commerce.module.settle.viewholder.StatisticsViewHolder;
import com.beldenia.commerce.status.OrderStatus;

import java.util.List;

public class SettleAdapter extends RecyclerView.Adapter {

    /**
     * Read by index for item rows and passed whole to the summary; the constructor stores the
     * caller's list rather than a copy.
     */
    private List<CommerceOrderedModel> orders;

    /**
     * Null until setDeliveryAddress is called; the address row then shows its add prompt and the
     * summary a zero fee.
     */
    private DeliveryAddressModel deliveryAddress;

    public SettleAdapter(List<CommerceOrderedModel> orders) {
        this.orders = orders;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // Checked before the last-row test so positions 0 and 1 keep their holders; with no orders
        // the count is 3 and the summary sits at position 2.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent
                    .getContext()).inflate(R.layout.settle_viewholder_delivery, parent, false);
            return new DeliveryAddressViewHolder(view);
        }

        if (viewType == 1) {
            View view = LayoutInflater.from(parent
                    .getContext()).inflate(R.layout.settle_viewholder_payment, parent, false);
            return new PaymentViewHolder(view);
        }

        if (viewType == getItemCount() - 1) {
            View view = LayoutInflater.from(parent
                    .getContext()).inflate(R.layout.settle_viewholder_statistics, parent, false);
            return new StatisticsViewHolder(view);
        }

        View view = LayoutInflater.from(parent
                .getContext()).inflate(R.layout.settle_viewholder_commerce, parent, false);
        return new CommerceItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (position == 0) {
            ((DeliveryAddressViewHolder) holder).bindAddress(deliveryAddress, true);
        } else if (position == 1) {
            ((PaymentViewHolder) holder).bindPayment();
        }else if (position == getItemCount() - 1) {
            ((StatisticsViewHolder) holder).bindSummary(orders, deliveryAddress);
        } else{
            // Item rows start at position 2, so position - 2 indexes orders; the last item, at
            // getItemCount() - 2, hides its divider. With 2 orders the count is 5: positions 2 and
            // 3 bind orders 0 and 1, and position 3 gets View.GONE.
            if(position == getItemCount() - 2){
                ((CommerceItemViewHolder) holder).bindOrder(orders.get(position - 2),View.GONE);
            } else{
                ((CommerceItemViewHolder) holder).bindOrder(orders.get(position - 2), View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Three fixed rows (address, payment, summary) plus one per order.
        return 3 + orders.size();
    }

    public void setDeliveryAddress(DeliveryAddressModel address) {
        this.deliveryAddress = address;
    }

    public DeliveryAddressModel getDeliveryAddress() {
        return deliveryAddress;
    }

    public String getPaymentName(){

        // Reads the static choice kept by PaymentViewHolder, 0 or 1, as an index into
        // OrderStatus.payTypeLabels.
        return OrderStatus.payTypeLabels[PaymentViewHolder.selectedPayment];
    }

    @Override
    public int getItemViewType(int position) {

        // Each position is its own view type, so holders are never reused across positions and
        // onCreateViewHolder can branch on the position alone.
        return position;
    }
}
