/*
 * Renders one cart entry with its checkbox or status label, quantity stepper, line price and
 * image, and handles taps on them. bind stores the entry and the adapter's edit-mode flag, looks
 * up the views and sets listeners, then updateCounts and updateSelectState draw the count and
 * selection. Every tap saves the whole cart through CartManager or opens the detail screen, and
 * then asks the hosting CartMainActivity to refresh its bottom bar.
 */
package com.beldenia.commerce.module.cart.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.util.DrawableUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.beldenia.commerce.R;
import com.beldenia.commerce.util.PriceFormatter;
import com.beldenia.commerce.module.cart.CartMainActivity;
import com.beldenia.commerce.module.cart.CartManager;
import com.beldenia.commerce.module.detail.CommerceDetailActivity;
import com.beldenia.commerce.module.model.order.CommerceOrderedModel;
import com.beldenia.commerce.status.OrderStatus;

public class CartViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView priceView;
    private TextView minusView;
    private TextView plusView;
    private TextView numView;
    private ImageView selectImage;
    private TextView statusView;
    private RelativeLayout selectLayout;

    public CartViewHolder(View itemView) {
        super(itemView);
    }

    private CommerceOrderedModel item;
    /**
     * Holds the adapter's edit-mode flag passed to bind, not the entry's own selection.
     */
    private boolean selected = false;

    public void bind(CommerceOrderedModel item, boolean selected) {
        this.item = item;
        this.selected = selected;
        ((TextView) itemView.findViewById(R.id.name)).setText(item.getName());
        ((TextView) itemView.findViewById(R.id.des)).setText(item.getOrderedSpecDes());
        priceView = (TextView) itemView.findViewById(R.id.price);
        // Shows the unit price only until updateCounts below overwrites it with count times price.
        priceView.setText("¥" + item.getPrice());
        ImageView imageView = (ImageView) itemView.findViewById(R.id.pre_img);
        // Uses the first image of the entry's type, so imgList must hold at least one element.
        ImageLoader.getInstance().displayImage(item.commerceType.imgList.get(0), imageView);
        selectImage = (ImageView) itemView.findViewById(R.id.select_img);
        selectLayout = (RelativeLayout) itemView.findViewById(R.id.selectLayout);
        selectImage.setOnClickListener(this);
        selectLayout.setOnClickListener(this);
        statusView = (TextView) itemView.findViewById(R.id.status);

        minusView = (TextView) itemView.findViewById(R.id.minus);
        plusView = (TextView) itemView.findViewById(R.id.plus);
        numView = (TextView) itemView.findViewById(R.id.num);
        minusView.setOnClickListener(this);
        plusView.setOnClickListener(this);

        plusView.setBackgroundDrawable(DrawableUtils.createSelector(itemView.getContext(), R.drawable.price_calc_right_bg_dark, R.drawable.price_calc_right_bg_gray));
        updateCounts();
        updateSelectState();
        itemView.setOnClickListener(this);
        itemView.setBackgroundDrawable(DrawableUtils.createColorSelector(Color.WHITE, itemView.getResources().getColor(R.color.light_gray_color)));
    }

    private void updateSelectState() {
        int status = item.getStatus();
        // In edit mode the checkbox shows even for unavailable items, so they can be picked for
        // deletion. Outside it they are deselected and the status label from actionLabels is
        // shown instead.
        if (status == 0 || selected == true) {
            selectImage.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.INVISIBLE);
        } else {
            // The status value is used directly as an index into actionLabels.
            statusView.setText(OrderStatus.actionLabels[status]);
            item.setSelect(false);
            selectImage.setVisibility(View.INVISIBLE);
            statusView.setVisibility(View.VISIBLE);
        }
        if (item.isSelect()) {
            selectImage.setImageResource(R.drawable.commerce_icon_selected);
        } else {
            selectImage.setImageResource(R.drawable.commerce_icon_unselect);
        }
    }

    /**
     * Casts the row's context to CartMainActivity, so this holder works only inside that screen.
     */
    private void refreshCart() {
        ((CartMainActivity) itemView.getContext()).refreshBottomBar();
    }

    @Override
    public void onClick(View v) {
        if (v == minusView) {
            item.count--;
            // The entry object is shared with CartManager's list, so saving the whole list
            // persists the new count.
            CartManager.saveToDb();
            updateCounts();
        } else if (v == plusView) {
            item.count++;
            CartManager.saveToDb();
            updateCounts();
        } else if (v == selectImage || v == selectLayout) {
            // Toggles and redraws the selection before saving, and refreshCart below recomputes
            // the total.
            item.setSelect(item.isSelect() ? false : true);
            updateSelectState();
            CartManager.saveToDb();
        } else if (v == itemView) {
            CommerceDetailActivity.start(v.getContext(), item.getCommerceModel());
        }
        // Runs after every tap, including the one that opens the detail screen.
        refreshCart();
    }

    private void updateCounts() {
        // The minus button is disabled at count 1, so minus taps stop there. Example: count 3 at
        // price 12.5 gives a line price of 37.5, shown with two decimals.
        if (item.count > 1) {
            minusView.setBackgroundDrawable(DrawableUtils.createSelector(itemView.getContext(), R.drawable.price_calc_left_bg_dark, R.drawable.price_calc_left_bg_gray));
            minusView.setEnabled(true);
            minusView.setTextColor(itemView.getResources().getColor(R.color.main_text_color_black));
        } else {
            minusView.setBackgroundDrawable(DrawableUtils.createSelector(itemView.getContext(), R.drawable.price_calc_left_bg_gray, R.drawable.price_calc_left_bg_gray));
            minusView.setEnabled(false);
            minusView.setTextColor(itemView.getResources().getColor(R.color.main_text_color_gray));
        }
        numView.setText(item.count + "");
        float price = item.count * item.getPrice();
        priceView.setText("¥" + PriceFormatter.formatPriceTwoDecimals(price));
    }
}
