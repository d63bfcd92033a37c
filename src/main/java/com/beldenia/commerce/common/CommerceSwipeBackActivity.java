/*
 * Maps the many loading-dialog method names used by mall pages onto the base class: each show
 * variant calls showLoading and each dismiss variant calls hideLoading, so all of them drive the
 * one dialog the base keeps.
 */
package com.beldenia.commerce.common;

import com.hitomi.tilibrary.c.h;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;

/**
 * 商城页面的基类：加载框的各个叫法都交给 BaseSwipeBackActivity
 */
public class CommerceSwipeBackActivity extends BaseSwipeBackActivity {

    /** 图片查看器，按页面创建一次 */
    public h imageViewer;

    public void showLoadingMessage(String message) {
        showLoading(message);
    }

    public void showProgressDialog(String message) {
        showLoading(message);
    }

    public void dismissProgressDialog() {
        hideLoading();
    }

    public void showLoadingDialog(String message) {
        showLoading(message);
    }

    /**
     * Only this overload passes cancelable through; every other show method ends up with a dialog
     * that cannot be cancelled.
     */
    public void showLoadingDialog(String message, boolean cancelable) {
        showLoadingCancelable(message, cancelable);
    }

    public void dismissLoadingDialog() {
        hideLoading();
    }

    /** 基类没有侧滑返回手势，无需开关 */
    public void setSwipeBackEnabled(boolean enabled) {
    }
}
