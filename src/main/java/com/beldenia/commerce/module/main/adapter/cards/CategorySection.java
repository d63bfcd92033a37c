/*
 * Wraps the top-level class list in one list row of view type 2; classes() returns the same list
 * reference the constructor received, with no copy or null check.
 */
package com.beldenia.commerce.module.main.adapter.cards;

import com.beldenia.commerce.module.main.adapter.AdapterItem;
import com.beldenia.commerce.module.model.CommerceClassModel;
import java.util.List;

/**
 * The strip of top-level classes.
 */
public class CategorySection extends AdapterItem {

    private List<CommerceClassModel> classes;

    public CategorySection(List<CommerceClassModel> classes) {
        this.classes = classes;
    }

    public List<CommerceClassModel> classes() {
        return classes;
    }

    @Override
    protected int getViewType() {
        return 2;
    }
}
