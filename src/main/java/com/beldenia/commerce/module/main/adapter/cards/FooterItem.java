/*
 * Holds only a pixel height for the blank row at the list end, view type 100; the height is fixed
 * at construction.
 */
package com.beldenia.commerce.module.main.adapter.cards;

import com.beldenia.commerce.module.main.adapter.AdapterItem;

/**
 * A blank space at the end of the list, height in px.
 */
public class FooterItem extends AdapterItem {

    private int height;

    public FooterItem(int height) {
        this.height = height;
    }

    public int height() {
        return height;
    }

    @Override
    protected int getViewType() {
        return 100;
    }
}
