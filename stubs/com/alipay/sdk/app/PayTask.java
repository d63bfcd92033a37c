// Stand-in for the Alipay SDK (com.alipay.sdk, billing, not rebuilt): no payment is ever made, so
// a pay URL is intercepted and answered at once with an empty return URL (unpaid).
package com.alipay.sdk.app;

import android.app.Activity;

import com.alipay.sdk.util.H5PayResultModel;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Claims every URL, unlike Alipay's SDK, which returns false for URLs that are not payment
     * links.
     */
    public boolean payInterceptorWithUrl(String url, boolean isShowPayLoading, H5PayCallback callback) {
        callback.onPayResult(new H5PayResultModel());
        return true;
    }
}
