/*
 * Fills one ordered-item row of the checkout list and opens the item's detail page when the row is
 * tapped. bindOrder has to run before any tap, because onClick reads the order that bindOrder
 * stores.
 */
package com.beldenia.commerce.module.settle.viewholder;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.util.DrawableUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.beldenia.commerce.R;
import com.beldenia.commerce.util.PriceFormatter;
import com.beldenia.commerce.module.detail.CommerceDetailActivity;
import com.beldenia.commerce.module.model.order.CommerceOrderedModel;

public class CommerceItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private CommerceOrderedModel order;

    public CommerceItemViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * isVisible is a View visibility constant applied to the divider; SettleAdapter passes
     * View.GONE for the last item and View.VISIBLE otherwise.
     */
    public void bindOrder(CommerceOrderedModel order,int isVisible) {
        this.order = order;

        ((TextView) itemView.findViewById(R.id.name)).setText(order.getName());
        ((TextView) itemView.findViewById(R.id.des)).setText(order.getOrderedSpecDes());
        ((TextView) itemView.findViewById(R.id.price)).setText("¥" + PriceFormatter.formatPriceTwoDecimals(this.order.getPrice()));
        ImageView imageView = (ImageView) itemView.findViewById(R.id.pre_img);
        // Only the first entry of imgList is shown, so get(0) needs the list to hold at least one
        // entry.
        ImageLoader.getInstance().displayImage(order.commerceType.imgList.get(0), imageView);
        ((TextView) itemView.findViewById(R.id.num)).setText("X" + this.order.count);

        // The listener and the selector background built from white and light_gray_color are set
        // again on every bind, replacing the previous ones.
        itemView.setOnClickListener(this);
        itemView.setBackgroundDrawable(DrawableUtils.createSelector(Color.WHITE, itemView.getResources().getColor(R.color.light_gray_color)));

        itemView.findViewById(R.id.divider).setVisibility(isVisible);
    }

    @Override
    public void onClick(View v) {
        if (v == itemView) {
            CommerceDetailActivity.start(v.getContext(),order.getCommerceModel());
        }
    }
}
