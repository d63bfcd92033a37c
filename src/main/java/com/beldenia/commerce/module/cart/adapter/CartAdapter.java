/*
 * Binds cart entries to CartViewHolder rows and applies bulk selection rules. The list passed to
 * setItems is kept by reference, so selectAll and setEditMode change the selection flag on the
 * caller's entries. Entries whose status is not 0 can be selected only in edit mode.
 */
package com.beldenia.commerce.module.cart.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldenia.commerce.R;
import com.beldenia.commerce.module.model.order.CommerceOrderedModel;

import java.util.List;

public class CartAdapter extends RecyclerView.Adapter {

    private List<CommerceOrderedModel> items;
    private boolean editMode = false;

    public void setItems(List items) {
        // Kept by reference, so selection and count changes made here or in rows act on the
        // caller's entry objects.
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_holder_cart_main, parent, false);
        return new CartViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CartViewHolder) holder).bind(getItem(position), editMode);
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public CommerceOrderedModel getItem(int position) {
        return items.get(position);
    }

    public void selectAll(boolean isSelect) {
        for (int i = 0; i < items.size(); i++) {
            // Outside edit mode only rows with status 0 take the new value, and every other row is
            // forced to unselected.
            if (editMode || items.get(i).getStatus() == 0) {
                items.get(i).setSelect(isSelect);
            } else {
                items.get(i).setSelect(false);
            }
        }
        notifyDataSetChanged();
    }

    public void setEditMode(boolean isEdit) {
        // Leaving edit mode clears selection on rows with a nonzero status. The caller must notify
        // the adapter so the rows redraw.
        this.editMode = isEdit;
        if (items == null) return;
        for (int i = 0; i < items.size(); i++) {
            if (!isEdit) {
                if (items.get(i).getStatus() != 0) {
                    items.get(i).setSelect(false);
                }
            }
        }
    }
}
