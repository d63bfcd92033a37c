/*
 * Shows one ordered product row (name, spec text, price after a yuan sign, first image and
 * quantity) and opens the evaluation screen for that product when its evaluate button is tapped.
 * bind stores the model in the button's tag, so the shared onClick can recover which item was
 * tapped.
 */
package com.beldenia.commerce.module.evaluate.holder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.beldenia.commerce.R;
import com.beldenia.commerce.util.PriceFormatter;
import com.beldenia.commerce.module.evaluate.EvaluateMainActivity;
import com.beldenia.commerce.module.model.order.CommerceOrderedModel;

public class OrderItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public OrderItemHolder(View itemView) {
        super(itemView);
    }

    public void bind(CommerceOrderedModel model) {

        TextView name = (TextView) itemView.findViewById(R.id.name);
        name.setText(model.getName());

        TextView des = (TextView) itemView.findViewById(R.id.des);
        des.setText(model.getOrderedSpecDes());

        TextView price = (TextView) itemView.findViewById(R.id.price);
        price.setText("¥" + PriceFormatter.formatPriceTwoDecimals(model.getPrice()));

        ImageView imgView = (ImageView) itemView.findViewById(R.id.pre_img);
        // Reads only the first entry of imgList, so an item with an empty image list throws here.
        ImageLoader.getInstance().displayImage(model.commerceType.imgList.get(0), imgView);

        TextView num = (TextView) itemView.findViewById(R.id.num);
        num.setText("X" + model.count);

        TextView evaluate = (TextView) itemView.findViewById(R.id.evaluate);
        // Holders are reused, so each bind overwrites this tag with the current item before
        // onClick reads it back.
        evaluate.setTag(model);
        evaluate.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        CommerceOrderedModel model = (CommerceOrderedModel) view.getTag();
        // The cast requires the holder's views to be inflated with an Activity context.
        EvaluateMainActivity.start((Activity) view.getContext(), model);
    }
}
