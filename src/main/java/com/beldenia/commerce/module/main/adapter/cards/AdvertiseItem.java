/*
 * Wraps the banner goods in one list row of view type 1; the list reference is stored as given, so
 * later changes to it show through advertises().
 */
package com.beldenia.commerce.module.main.adapter.cards;

import com.beldenia.commerce.module.main.adapter.AdapterItem;
import com.beldenia.commerce.module.model.CommerceModel;
import java.util.List;

/**
 * Banner goods at the top of the mall.
 */
public class AdvertiseItem extends AdapterItem {

    private List<CommerceModel> advertises;

    public AdvertiseItem(List<CommerceModel> advertises) {
        this.advertises = advertises;
    }

    public List<CommerceModel> advertises() {
        return advertises;
    }

    @Override
    protected int getViewType() {
        return 1;
    }
}
