/*
 * Wraps a class's sub-class list as one list row of view type 6; the list reference is kept
 * unchanged and is null if the caller passed null.
 */
package com.beldenia.commerce.module.main.adapter.cards;

import com.beldenia.commerce.module.main.adapter.AdapterItem;
import com.beldenia.commerce.module.model.CommerceSubClassModel;
import java.util.List;

/**
 * The grid of a class's sub-classes.
 */
public class SubClassItem extends AdapterItem {

    private List<CommerceSubClassModel> subClasses;

    public SubClassItem(List<CommerceSubClassModel> subClasses) {
        this.subClasses = subClasses;
    }

    public List<CommerceSubClassModel> subClasses() {
        return subClasses;
    }

    @Override
    protected int getViewType() {
        return 6;
    }
}
