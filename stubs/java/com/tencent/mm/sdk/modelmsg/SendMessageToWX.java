// Stand-in for the old WeChat SDK (com.tencent.mm.sdk): a small working replacement written from
// the app's callers (no registry serves the SDK for this build).
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** Sharing a message to a WeChat chat (session) or to the moments timeline. */
public final class SendMessageToWX {
    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }
}
