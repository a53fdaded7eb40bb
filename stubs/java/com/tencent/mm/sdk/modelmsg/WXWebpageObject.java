// Stand-in for the old WeChat SDK (com.tencent.mm.sdk): a small working replacement written from
// the app's callers (no registry serves the SDK for this build).
package com.tencent.mm.sdk.modelmsg;

/** A web page link to share. */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    public WXWebpageObject() {
    }

    public WXWebpageObject(String url) {
        webpageUrl = url;
    }
}
