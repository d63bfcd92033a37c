/*
 * ViewPager whose height follows the page registered for the current position. Callers register
 * page views with setObjectForPosition and report the shown page with updateHeightForPosition.
 * onMeasure measures that page at its natural height and forces the pager to exactly that height.
 */
package com.quavatra.starts.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * ViewPager
 */
public class NoScrollViewPager extends ViewPager {
    private int currentPosition;
    private HashMap<Integer, View> viewsByPosition;
    private int pageHeight = 0;

    public NoScrollViewPager(Context context) {
        super(context);
        this.viewsByPosition = new LinkedHashMap<Integer, View>();
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.viewsByPosition = new LinkedHashMap<Integer, View>();
    }


    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        // The single-argument form always jumps without smooth scrolling.
        super.setCurrentItem(item, false);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size check treats keys as consecutive positions from 0; if no page qualifies, the
        // height from the previous measure is reused.
        if (viewsByPosition.size() > currentPosition) {
            View view = viewsByPosition.get(currentPosition);
            // An unspecified height spec lets the page report its full natural height.
            view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = view.getMeasuredHeight();
            pageHeight = h;
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY));
    }

    /**
     * pageHeight here still comes from the last measure; setLayoutParams requests a new layout,
     * and that measure picks up the new currentPosition. The parent must use
     * RelativeLayout.LayoutParams for the cast to succeed.
     */
    public void updateHeightForPosition(int position) {
        this.currentPosition = position;
        if (viewsByPosition.size() > position) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        pageHeight);
            } else {
                layoutParams.height = pageHeight;
            }
            setLayoutParams(layoutParams);
        }
    }

    public void setObjectForPosition(View view, int position) {
        viewsByPosition.put(position, view);
    }
}
