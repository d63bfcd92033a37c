/*
 * Chooses the tab mode from measured sizes, so the result is only meaningful after layout.
 */
package com.beldenia.commerce.util;

import android.support.design.widget.TabLayout;

/*
分类标签栏调整
 */
public class TabLayoutHelper {

    /**
     * 标签不多时铺满整行，放不下时可横向滚动
     */
    public static void adjustTabLayout(TabLayout tabLayout) {
        int tabsWidth = 0;
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            // Sums the direct children's widths; for example, 100, 120 and 90 px total 310, which
            // fits a 320 px bar and gives fixed, filled tabs.
            tabsWidth += tabLayout.getChildAt(i).getMeasuredWidth();
        }
        if (tabsWidth <= tabLayout.getWidth()) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
    }
}
