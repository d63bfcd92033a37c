/*
 * Binds a row of up to two products side by side, plus an optional subtitle. bindItem passes the
 * CommercePair's left and right models to bindCommodity. bindCommodity fills one half with the
 * image, name, current price and a struck-through original price, then stores the model as the
 * tag. Tapping either half reads that tag back and opens the product detail screen. A null model
 * leaves its half invisible.
 */
package com.beldenia.commerce.module.main.adapter.section;

import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DrawableUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.beldenia.commerce.R;
import com.beldenia.commerce.util.ImageOptions;
import com.beldenia.commerce.util.PriceFormatter;
import com.beldenia.commerce.module.detail.CommerceDetailActivity;
import com.beldenia.commerce.module.main.adapter.AdapterItem;
import com.beldenia.commerce.module.main.adapter.AdapterViewHolder;
import com.beldenia.commerce.module.main.adapter.cards.CommercePair;
import com.beldenia.commerce.module.model.CommerceModel;

public class CommodityHolder extends AdapterViewHolder implements View.OnClickListener {

    public CommodityHolder(View view) {
        super(view);
    }

    @Override
    protected void bindItem(AdapterItem item, int position) {
        CommercePair items = (CommercePair) item;
        bindCommodity(itemView.findViewById(R.id.layout1), items.leftModel());
        bindCommodity(itemView.findViewById(R.id.layout2), items.rightModel());

        TextView subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
        // TextUtils.isEmpty treats null as empty, so a missing subtitle collapses the view. The
        // else branch shows it again, because holders are reused across rows.
        if (TextUtils.isEmpty(items.subtitle())) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(items.subtitle());
        }
    }

    private void bindCommodity(View view, CommerceModel model) {

        if (model == null) {
            // INVISIBLE keeps the half's space in the layout, unlike GONE.
            view.setVisibility(View.INVISIBLE);
            return;
        }

        view.setVisibility(View.VISIBLE);

        ImageView imageView = (ImageView) view.findViewById(R.id.img);
        // The image height is half the screen width, so a 1080 px wide screen gives 540 px.
        imageView.getLayoutParams().height = AppConfig.screenWidth / 2;
        // A placeholder is set before loading starts, so a reused view does not keep showing the
        // previous product's image.
        imageView.setImageDrawable(new ColorDrawable(0xfff0f0f0));

        if (!TextUtils.isEmpty(model.showImgUrl)) {
            ImageLoader.getInstance().displayImage(model.showImgUrl, imageView, ImageOptions.commodityOptions());
        } else {
            imageView.setImageDrawable(new ColorDrawable(0xffffffff));
        }
        ((TextView) view.findViewById(R.id.name)).setText(model.name);
        ((TextView) view.findViewById(R.id.currentPrice)).setText(PriceFormatter.formatPriceTwoDecimals(
                model.currentPrice));
        TextView origPrice = (TextView) view.findViewById(R.id.origPrice);
        origPrice.setText(PriceFormatter.formatPriceTwoDecimals(model.originalPrice));
        // This replaces the paint flags with strike-through plus anti-alias.
        origPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        // The original price shows only when it is above the current price.
        if (model.originalPrice <= model.currentPrice) {
            // With equal prices, say 99 and 99, the original is hidden; 129 against 99 shows it.
            origPrice.setVisibility(View.GONE);
        } else {
            origPrice.setVisibility(View.VISIBLE);
        }

        view.setBackgroundDrawable(DrawableUtils.createStateDrawable(0x0, 0xfff0f0f0));
        view.setOnClickListener(this);
        // onClick reads this tag back, so it must sit on the same view that carries the listener.
        view.setTag(model);
    }

    @Override
    public void onClick(View v) {

        CommerceModel model = (CommerceModel) v.getTag();
        CommerceDetailActivity.start(v.getContext(), model);

    }
}
