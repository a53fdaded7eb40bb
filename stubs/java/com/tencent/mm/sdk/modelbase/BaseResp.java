// Stand-in for the old WeChat SDK (com.tencent.mm.sdk): a small working replacement written from
// the app's callers (no registry serves the SDK for this build).
package com.tencent.mm.sdk.modelbase;

/** A response from WeChat. */
public class BaseResp {
    public int errCode;
    public String errStr;
    public String transaction;

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
    }
}
