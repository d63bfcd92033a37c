/*
 * Backs the main list with a list of AdapterItems plus an optional footer in the last position.
 * View types come from each item, with 100 for the footer slot. ViewHolderFactory builds the
 * holder for a type, and each AdapterViewHolder binds its own item.
 */
package com.beldenia.commerce.module.main.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.beldenia.commerce.module.main.adapter.cards.FooterItem;

import java.util.ArrayList;

public class MainAdapter extends RecyclerView.Adapter {

    private ArrayList<AdapterItem> items = new ArrayList<>();
    private FooterItem footer;

    public void addItem(AdapterItem item){
        this.items.add(item);
        // Notifies only the new last position, so existing rows are not rebound; the fifth item
        // added is inserted at 4.
        notifyItemRangeInserted(items.size() - 1, 1);
    }

    public void clear(){
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ViewHolderFactory.create(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AdapterViewHolder viewHolder = (AdapterViewHolder) holder;
        viewHolder.bindItem(getItem(position), position);
    }

    @Override
    public int getItemCount() {
        // The footer adds one slot only when it is set.
        if(footer == null) return items.size();
        else return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position){
        // the position after the last item is the footer
        if(position == items.size()) return 100;
        return items.get(position).getViewType();
    }

    public AdapterItem getItem(int position){
        // Mirrors getItemViewType: the slot after the last item returns the footer.
        if(position == items.size()) return footer;
        return items.get(position);
    }
}
