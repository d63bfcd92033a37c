/*
 * Wraps the recommended goods in one list row of view type 3; recommendations() returns the very
 * list given to the constructor, so it is null if null was passed.
 */
package com.beldenia.commerce.module.main.adapter.cards;

import com.beldenia.commerce.module.main.adapter.AdapterItem;
import com.beldenia.commerce.module.model.CommerceModel;
import java.util.List;

/**
 * The recommended goods strip.
 */
public class RecommendItem extends AdapterItem {

    private List<CommerceModel> recommendations;

    public RecommendItem(List<CommerceModel> recommendations) {
        this.recommendations = recommendations;
    }

    public List<CommerceModel> recommendations() {
        return recommendations;
    }

    @Override
    protected int getViewType() {
        return 3;
    }
}
