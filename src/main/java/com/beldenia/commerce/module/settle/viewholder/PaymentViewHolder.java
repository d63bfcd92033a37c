/*
 * Lets the user pick one of two payment options in the checkout list and marks the chosen one with
 * the selected icon. The choice lives in the static selectedPayment, which every instance shares
 * and SettleAdapter.getPaymentName reads. As a result, the choice survives rebinding and persists
 * for the life of the process.
 */
package com.beldenia.commerce.module.settle.viewholder;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavatra.base.util.DrawableUtils;
import com.beldenia.commerce.R;

public class PaymentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * 0 means the option under alipayLayout and 1 the one under wechatLayout; only these two
     * values are ever assigned in this class.
     */
    public static int selectedPayment = 0;

    private ImageView alipaySelect;

    private ImageView wechatSelect;

    private LinearLayout alipayLayout;

    private LinearLayout wechatLayout;

    public PaymentViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Looks up the views and sets the listeners before calling refreshSelection, which needs both
     * icon fields assigned first.
     */
    public void bindPayment(){
        alipayLayout = (LinearLayout)itemView.findViewById(R.id.layoutzhifubao);
        wechatLayout = (LinearLayout)itemView.findViewById(R.id.layoutwechat);

        alipayLayout.setBackgroundDrawable(DrawableUtils.createSelector(Color.WHITE,itemView.getResources().getColor(R.color.light_gray_color)));
        wechatLayout.setBackgroundDrawable(DrawableUtils.createSelector(Color.WHITE,itemView.getResources().getColor(R.color.light_gray_color)));

        alipaySelect = (ImageView)itemView.findViewById(R.id.select_zhifubao);
        wechatSelect = (ImageView)itemView.findViewById(R.id.select_wechat);

        alipayLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);

        refreshSelection();
    }

    private void refreshSelection(){
        // Any value other than 0 marks the option under wechatLayout.
        if(selectedPayment == 0){
            alipaySelect.setImageResource(R.drawable.commerce_icon_selected);
            wechatSelect.setImageResource(R.drawable.commerce_icon_unselect);
        } else{
            wechatSelect.setImageResource(R.drawable.commerce_icon_selected);
            alipaySelect.setImageResource(R.drawable.commerce_icon_unselect);
        }
    }

    @Override
    public void onClick(View v){
        if(v == alipayLayout){
            selectedPayment = 0;
        } else if(v == wechatLayout){
            selectedPayment = 1;
        }

        // Runs for every click, so a click on some other view only redraws the current choice.
        refreshSelection();
    }
}
