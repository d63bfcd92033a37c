/*
 * Reuses ImageAddAdapter's stored image paths for a detail screen, binding each one through
 * DetailImageViewHolder, which hides the delete control.
 */
package com.beldenia.commerce.module.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldenia.commerce.R;
import com.beldenia.commerce.module.detail.holder.DetailImageViewHolder;
import com.beldenia.commerce.module.evaluate.adapter.ImageAddAdapter;

public class DetailImageRecyclerAdapter extends ImageAddAdapter {

    public DetailImageRecyclerAdapter(RecyclerView recyclerView) {
        super(recyclerView);
    }

    @Override
    public int getItemCount() {
        // Shows exactly as many cells as there are stored paths, with no extra slot added here.
        return getImagePaths().size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.evaluate_add_img_item, viewGroup, false);
        return new DetailImageViewHolder(view);
    }
}
