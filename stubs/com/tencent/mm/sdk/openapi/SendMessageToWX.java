// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi): a request to share a message.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;
    }
}
