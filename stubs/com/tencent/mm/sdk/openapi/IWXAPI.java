// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi): no WeChat app here.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);
}
