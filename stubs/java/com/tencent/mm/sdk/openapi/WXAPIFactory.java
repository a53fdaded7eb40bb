// Stand-in for the old WeChat SDK (com.tencent.mm.sdk): a small working replacement written from
// the app's callers (no registry serves the SDK for this build). A plain sign-in and share
// service: requests are kept in sentRequests(), and responses arrive as intents whose extras use
// the EXTRA_* keys below (build them with respIntent).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WXAPIFactory {
    /** Package name whose presence means WeChat is installed. */
    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * Response intent extras: type ("auth" or "message"), error code (int), transaction, code, and
     * for auth the request's state.
     */
    public static final String EXTRA_RESP_TYPE = "resp_type";
    public static final String EXTRA_ERR_CODE = "err_code";
    public static final String EXTRA_TRANSACTION = "transaction";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_STATE = "state";
    public static final String RESP_TYPE_AUTH = "auth";
    public static final String RESP_TYPE_MESSAGE = "message";

    /** The app id given to the last registerApp call, or null. */
    public static volatile String registeredAppId;

    private static final List<BaseReq> SENT_REQUESTS =
            Collections.synchronizedList(new ArrayList<BaseReq>());

    private WXAPIFactory() {
    }

    /** Does not touch the context (it may not be attached yet); it is used lazily. */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context);
    }

    /** Requests sent while WeChat was installed and an app id registered; tests may clear it. */
    public static List<BaseReq> sentRequests() {
        return SENT_REQUESTS;
    }

    /** Puts a WeChat response into the target intent's extras and returns it. */
    public static Intent respIntent(Intent target, String type, int errCode, String transaction,
            String code) {
        return target.putExtra(EXTRA_RESP_TYPE, type)
                .putExtra(EXTRA_ERR_CODE, errCode)
                .putExtra(EXTRA_TRANSACTION, transaction)
                .putExtra(EXTRA_CODE, code);
    }

    private static final class Api implements IWXAPI {
        private final Context context;

        Api(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            registeredAppId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            if (context == null) {
                return false;
            }
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (req == null || registeredAppId == null || !isWXAppInstalled()) {
                return false;
            }
            SENT_REQUESTS.add(req);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || handler == null) {
                return false;
            }
            String type = extras.getString(EXTRA_RESP_TYPE);
            BaseResp resp;
            if (RESP_TYPE_AUTH.equals(type)) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = extras.getString(EXTRA_CODE);
                auth.state = extras.getString(EXTRA_STATE);
                resp = auth;
            } else if (RESP_TYPE_MESSAGE.equals(type)) {
                resp = new BaseResp();
            } else {
                return false;
            }
            resp.errCode = extras.getInt(EXTRA_ERR_CODE);
            resp.transaction = extras.getString(EXTRA_TRANSACTION);
            handler.onResp(resp);
            return true;
        }
    }
}
