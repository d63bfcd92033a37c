/*
 * Base holder for the main list; MainAdapter calls bindItem with each position's item, footer
 * included.
 */
package com.beldenia.commerce.module.main.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class AdapterViewHolder extends RecyclerView.ViewHolder{

    public AdapterViewHolder(View view){
        super(view);
    }

    protected abstract void bindItem(AdapterItem item, int position);
}
