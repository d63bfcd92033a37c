/*
 * Subclasses ViewPager without adding behavior; the two constructors allow creation in code, as
 * AdvertiseView does, or inflation from layout XML.
 */
package com.beldenia.commerce.module.main.adapter.view.advertise;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the banner and of the product images.
 */
public class LoopViewPager extends ViewPager {

    public LoopViewPager(Context context) {
        super(context);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
