/*
 * Creates a CommerceMainView bound to this activity, installs it as the whole content view, and
 * only then calls onChanged on it once.
 */
package com.beldenia.commerce;

import android.os.Bundle;

import com.beldenia.commerce.common.CommerceSwipeBackActivity;

/**
 * 商城入口：承载 CommerceMainView
 */
public class CommerceMainActivity extends CommerceSwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommerceMainView mainView = new CommerceMainView(this);
        setContentView(mainView);
        // 显示购物车角标并开始首次加载
        mainView.onChanged();
    }
}
