// Stand-in for the Alipay SDK (com.alipay.sdk, billing, not rebuilt): an unpaid result.
package com.alipay.sdk.util;

public class H5PayResultModel {

    /** The return URL after a payment; empty, as nothing is paid. */
    public String getReturnUrl() {
        return "";
    }
}
