/*
 * Base for main-list entries; getViewType picks the holder ViewHolderFactory builds.
 */
package com.beldenia.commerce.module.main.adapter;

public abstract class AdapterItem {

    protected abstract int getViewType();
}
