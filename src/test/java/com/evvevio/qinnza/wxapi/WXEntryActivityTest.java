/*
 * Tests WeChat sign-in through WXEntryActivity. Here WXAPIFactory records the requests sent to
 * WeChat and builds response intents. respond packs a response type, error code, transaction, code
 * and optional state into an intent and delivers it through newIntent, as WeChat's callback does.
 * start must run before respond, because respond uses mController. The tests cover the
 * missing-WeChat dialog, a successful code exchange leading to MainActivity, refusal of a
 * mismatched state, cancel versus denial, and a share response closing the screen.
 */
package com.evvevio.qinnza.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evvevio.qinnza.AppTestBase;
import com.evvevio.qinnza.MainActivity;
import com.evvevio.qinnza.R;
import com.evvevio.qinnza.service.AuthService;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class WXEntryActivityTest extends AppTestBase {
    /**
     * The transaction the activity puts on its auth request; responses carry it back.
     */
    private static final String AUTH = "weChatAuthTransaction";

    private ActivityController<WXEntryActivity> mController;

    private WXEntryActivity start() {
        mController = Robolectric.buildActivity(WXEntryActivity.class).setup();
        return mController.get();
    }

    private void respond(String type, int errCode, String transaction, String code) {
        // A null state matches no request, which the cancel and denial tests do not need.
        respond(type, errCode, transaction, code, null);
    }

    private void respond(String type, int errCode, String transaction, String code, String state) {
        // newIntent delivers the response to the running activity through onNewIntent.
        mController.newIntent(WXAPIFactory.respIntent(new Intent(), type, errCode, transaction, code)
                .putExtra(WXAPIFactory.EXTRA_STATE, state));
    }

    @Test
    public void withoutWeChatTheButtonShowsTheUninstalledDialog() throws Exception {
        WXEntryActivity activity = start();
        activity.findViewById(R.id.btn_auth_wechat).performClick();
        waitForDialog(activity.getString(R.string.error_wechat_uninstalled));
        // Without WeChat, no request may be sent.
        assertTrue(WXAPIFactory.sentRequests().isEmpty());
    }

    @Test
    public void authRequestAndItsCodeSignIn() throws Exception {
        installWeChat();
        WXEntryActivity activity = start();
        activity.findViewById(R.id.btn_auth_wechat).performClick();
        // The first recorded request is the auth request, with the user-info scope.
        SendAuth.Req req = (SendAuth.Req) WXAPIFactory.sentRequests().get(0);
        assertEquals(AUTH, req.transaction);
        assertEquals("snsapi_userinfo", req.scope);

        // Echoing the request's own state back is required for the code to be accepted.
        respond(WXAPIFactory.RESP_TYPE_AUTH, BaseResp.ErrCode.ERR_OK, AUTH, "wx-a4", req.state);
        next(activity, MainActivity.class);
        // A user signed in through WeChat is named "WeChat " followed by the code.
        assertEquals("WeChat wx-a4", AuthService.newInstance(app()).getActiveUser().getName());
    }

    @Test
    public void aCodeWithoutThisRequestsStateIsRefused() throws Exception {
        installWeChat();
        WXEntryActivity activity = start();
        activity.findViewById(R.id.btn_auth_wechat).performClick();
        // A state other than the request's is refused with a dialog, and no screen or user
        // results.
        respond(WXAPIFactory.RESP_TYPE_AUTH, BaseResp.ErrCode.ERR_OK, AUTH, "wx-b5", "other-state");
        waitForDialog(activity.getString(R.string.error_wechat_auth_failed));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(AuthService.newInstance(app()).getActiveUser());
    }

    @Test
    public void cancelClosesTheProgressAndOtherErrorsShowADialog() throws Exception {
        installWeChat();
        WXEntryActivity activity = start();
        // A cancel closes the progress dialog silently and starts nothing.
        respond(WXAPIFactory.RESP_TYPE_AUTH, BaseResp.ErrCode.ERR_USER_CANCEL, AUTH, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A denial shows the failure dialog and leaves the screen open.
        respond(WXAPIFactory.RESP_TYPE_AUTH, BaseResp.ErrCode.ERR_AUTH_DENIED, AUTH, null);
        waitForDialog(activity.getString(R.string.error_wechat_auth_failed));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shareResponseClosesTheScreen() {
        WXEntryActivity activity = start();
        // A message-type response finishes the screen.
        respond(WXAPIFactory.RESP_TYPE_MESSAGE, BaseResp.ErrCode.ERR_OK, "weChatShareTransaction", null);
        assertTrue(activity.isFinishing());
    }
}
