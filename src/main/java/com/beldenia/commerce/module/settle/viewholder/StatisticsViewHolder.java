/*
 * Fills the summary row at the end of the checkout list with the total price, the item count and
 * the shipping fee. The fee and the free-shipping threshold come from OrderCalculator for the
 * given address. When the total does not exceed the threshold, a prompt shows the missing amount,
 * and tapping that prompt finishes the hosting Activity.
 */
package com.beldenia.commerce.module.settle.viewholder;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.util.DrawableUtils;
import com.beldenia.commerce.R;
import com.beldenia.commerce.util.OrderCalculator;
import com.beldenia.commerce.util.PriceFormatter;
import com.beldenia.commerce.module.model.order.CommerceOrderedModel;
import com.beldenia.commerce.module.settle.delivery.model.DeliveryAddressModel;

import java.util.List;

public class StatisticsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public StatisticsViewHolder(View itemView) {
        super(itemView);
    }

    public void bindSummary(List<CommerceOrderedModel> orders, DeliveryAddressModel address){
        TextView deliveryPriceText = (TextView)itemView.findViewById(R.id.yunfei);
        TextView priceText = (TextView)itemView.findViewById(R.id.totalPrice);
        TextView countText = (TextView)itemView.findViewById(R.id.totalCommerce);

        RelativeLayout coudanLayout = (RelativeLayout)itemView.findViewById(R.id.coudan);
        TextView coudenText = (TextView) itemView.findViewById(R.id.coudantext);

        float totalPrice = OrderCalculator.sumOrderPrice(orders);
        priceText.setText("共计：¥" + PriceFormatter.formatPriceTwoDecimals(totalPrice));
        // The count is the number of order entries, not the sum of their count fields.
        countText.setText("共" + orders.size() + "件商品");

        //计算运费
        if(address == null){
            // With no address the fee reads zero and the prompt is hidden; the early return also
            // skips setting the prompt's background and listener.
            deliveryPriceText.setText("运费：¥0.00");
            coudanLayout.setVisibility(View.GONE);
            return;
        } else{
            int deliveryPrice = OrderCalculator.getShippingFee(address);
            float freePrice = OrderCalculator.getFreeShippingThreshold(address);
            // The comparison is strict, so a total equal to the threshold still pays the fee. For
            // example, a total of 80 with a threshold of 99 and a fee of 10 shows a fee of 10.00
            // and asks for 19.00 more.
            if(totalPrice > freePrice){
                deliveryPriceText.setText("运费：¥0.00");
                coudanLayout.setVisibility(View.GONE);
            } else{
                deliveryPriceText.setText("运费：¥"+PriceFormatter.formatPriceTwoDecimals(deliveryPrice));
                coudanLayout.setVisibility(View.VISIBLE);
                coudenText.setText("再买" + PriceFormatter.formatPriceTwoDecimals(freePrice - totalPrice) + "可免运费");
            }
        }

        coudanLayout.setBackground(DrawableUtils.createSelector(Color.TRANSPARENT, coudanLayout.getResources().getColor(R.color.light_gray_color)));
        // The listener is attached even when the branch above hid the prompt.
        coudanLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v){
        ((Activity)v.getContext()).finish();
    }

}
