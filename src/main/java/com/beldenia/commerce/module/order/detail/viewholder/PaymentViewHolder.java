/*
 * Payment row showing the pay method as given, the goods total, the shipping fee and the sum of
 * the two.
 */
package com.beldenia.commerce.module.order.detail.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.beldenia.commerce.R;
import com.beldenia.commerce.util.OrderCalculator;
import com.beldenia.commerce.util.PriceFormatter;
import com.beldenia.commerce.module.order.model.OrderedModel;

public class PaymentViewHolder extends RecyclerView.ViewHolder {

    public PaymentViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(OrderedModel model) {
        ((TextView)itemView.findViewById(R.id.payment_text)).setText(model.payMethod);
        // The fee is derived from the goods total and the delivery address, so the total is summed
        // here and again on the next line; for goods of 100 and a fee of 10, the last line formats
        // 110.
        float yunfei = OrderCalculator.calculateShippingFee(
                OrderCalculator.sumOrderPrice(model.list), model.deliveryAddress);
        float total = OrderCalculator.sumOrderPrice(model.list);

        ((TextView)itemView.findViewById(R.id.commerce_price)).setText("¥" + PriceFormatter.formatPriceTwoDecimals(total));
        ((TextView)itemView.findViewById(R.id.yunfei)).setText("¥" + PriceFormatter.formatPriceTwoDecimals(yunfei));

        ((TextView)itemView.findViewById(R.id.total_text)).setText("¥" + PriceFormatter.formatPriceTwoDecimals(yunfei + total));
    }
}
