/*
 * Fills fixed-size cards with recommended goods. The constructor sets the card width and image
 * height, and each bind loads the image, name and price and tags the card with its good. One
 * shared click handler then opens that good's detail.
 */
package com.beldenia.commerce.module.main.adapter.section.recommend;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.beldenia.commerce.R;
import com.beldenia.commerce.module.detail.CommerceDetailActivity;
import com.beldenia.commerce.module.model.CommerceModel;
import com.beldenia.commerce.util.ImageOptions;
import com.beldenia.commerce.util.PriceFormatter;

import java.util.List;

/**
 * Cards of the recommended goods strip; a tap opens the detail.
 */
public class RecommendAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private int width, height;
    private List<CommerceModel> items;

    public RecommendAdapter(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Only the reference is replaced; nothing here notifies the RecyclerView, so the caller has to
     * trigger a refresh.
     */
    public void setItems(List<CommerceModel> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_recommend_item, parent, false);
        // Sizes are applied in pixels once per created holder, overriding the layout's card width
        // and image height; recycled holders keep them.
        view.getLayoutParams().width = width;
        view.findViewById(R.id.img).getLayoutParams().height = height;
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CommerceModel model = items.get(position);
        View view = holder.itemView;
        ImageLoader.getInstance().displayImage(model.showImgUrl, (ImageView) view.findViewById(R.id.img), ImageOptions.commodityOptions());
        ((TextView) view.findViewById(R.id.name)).setText(model.name);
        ((TextView) view.findViewById(R.id.currentPrice)).setText("¥" + PriceFormatter.formatPriceTwoDecimals(model.currentPrice));
        // The tag carries the good to onClick, so one listener instance serves every card without
        // looking up positions.
        view.setTag(model);
        view.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setItems is called.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onClick(View v) {
        CommerceDetailActivity.start(v.getContext(), (CommerceModel) v.getTag());
    }
}
