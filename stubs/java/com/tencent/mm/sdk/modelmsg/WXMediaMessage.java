// Stand-in for the old WeChat SDK (com.tencent.mm.sdk): a small working replacement written from
// the app's callers (no registry serves the SDK for this build).
package com.tencent.mm.sdk.modelmsg;

/** A shared message: title, description, thumbnail bytes and the media object it carries. */
public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public interface IMediaObject {
    }
}
