// Stand-in for the old WeChat SDK (com.tencent.mm.sdk): a small working replacement written from
// the app's callers (no registry serves the SDK for this build).
package com.tencent.mm.sdk.modelbase;

/** A request sent to WeChat. */
public class BaseReq {
    public String transaction;
}
