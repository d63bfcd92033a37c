/*
 * Binds an advertisement row: the AdvertiseView is found once in the constructor, and each bind
 * casts the item to AdvertiseItem and passes its advertise list to that view.
 */
package com.beldenia.commerce.module.main.adapter.section;

import android.view.View;

import com.beldenia.commerce.R;
import com.beldenia.commerce.module.main.adapter.AdapterItem;
import com.beldenia.commerce.module.main.adapter.AdapterViewHolder;
import com.beldenia.commerce.module.main.adapter.cards.AdvertiseItem;
import com.beldenia.commerce.module.main.adapter.view.AdvertiseView;

public class AdvertiseHolder extends AdapterViewHolder {

    private View view;
    private AdvertiseView advertiseView;

    public AdvertiseHolder(View view) {
        super(view);
        this.view = view;
        // The view is looked up only once, so rebinding a reused holder just swaps the list; the
        // row layout must contain R.id.advertise.
        advertiseView = (AdvertiseView) this.view.findViewById(R.id.advertise);
    }

    @Override
    protected void bindItem(AdapterItem item, int position) {
        AdvertiseItem advertiseItem = (AdvertiseItem) item;
        advertiseView.setAdvertiseList(advertiseItem.advertises());
    }
}
