/*
 * Holds the left and right goods of one row of view type 4; the title is not a constructor
 * argument, so subtitle() returns null until setTitle is called.
 */
package com.beldenia.commerce.module.main.adapter.cards;

import com.beldenia.commerce.module.main.adapter.AdapterItem;
import com.beldenia.commerce.module.model.CommerceModel;

/**
 * A row of two goods; the right one may be null. The title shows above the row.
 */
public class CommercePair extends AdapterItem {

    private CommerceModel leftModel, rightModel;
    private String subtitle;

    public CommercePair(CommerceModel leftModel, CommerceModel rightModel) {
        this.leftModel = leftModel;
        this.rightModel = rightModel;
    }

    public CommerceModel leftModel() {
        return leftModel;
    }

    public CommerceModel rightModel() {
        return rightModel;
    }

    /**
     * The value is stored in the subtitle field; there is no separate title field.
     */
    public void setTitle(String title) {
        this.subtitle = title;
    }

    public String subtitle() {
        return subtitle;
    }

    @Override
    protected int getViewType() {
        return 4;
    }
}
