// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi): a message to share.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
