/*
 * Tests SureActivity's SMS-code sign-in against the stub server. The send button asks the server
 * for a code and then shows a per-second countdown while disabled. make_card_btn exchanges the
 * phone number and code for a token, which is kept both in shared preferences and in Constants.
 * Field checks show toasts before any request is made.
 */
package com.evvevio.qinnza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.evvevio.qinnza.activity.SureActivity;
import com.evvevio.qinnza.utils.Constants;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SureActivityTest extends LegacyTestBase {
    private SureActivity activity;

    /**
     * setText fills the field directly, without key events.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Unlike ScreenTestBase's click, this does not idle the looper, so posted work runs only when
     * a test idles.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void codeThenRightCodeStoresTheToken() throws Exception {
        activity = Robolectric.buildActivity(SureActivity.class).setup().get();
        final String mobile = newMobile();
        type(R.id.sure_phone, mobile);
        TextView send = (TextView) activity.findViewById(R.id.sure_send_btn);
        click(R.id.sure_send_btn);
        // The button is disabled at the click, before the server answers.
        assertFalse(send.isEnabled());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The server records the code it sends to the number, so a non-null code means the
                // request arrived.
                return server.lastCode(mobile) != null;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // During the countdown, the label is the remaining seconds followed by " s".
        assertTrue(send.getText().toString().matches("\\d+ s"));

        type(R.id.sure_code, server.lastCode(mobile));
        click(R.id.make_card_btn);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // The token in the ACCES_TOKEN_SP preferences must equal Constants.ACCESS_TOKEN, and the
        // login flag must be set.
        String stored = activity.getSharedPreferences(Constants.ACCES_TOKEN_SP, Context.MODE_PRIVATE)
                .getString(Constants.ACCES_TOKEN_SP_STR, null);
        assertEquals(stored, Constants.ACCESS_TOKEN);
        assertTrue(Constants.isDoLogin);
        // The token is the new user's.
        assertTrue(api("GET", "/api/users/me/", null).contains("\"mobile\":\"" + mobile + "\""));
    }

    @Test
    public void fieldChecksToast() {
        activity = Robolectric.buildActivity(SureActivity.class).setup().get();
        // With the phone field empty, the send button stops at the empty-phone toast.
        click(R.id.sure_send_btn);
        assertEquals("请填写手机号码", ShadowToast.getTextOfLatestToast());
        // This number fails the format check on make_card_btn before the code is looked at.
        type(R.id.sure_phone, "1390000000");
        click(R.id.make_card_btn);
        assertEquals("手机号码填写有误", ShadowToast.getTextOfLatestToast());
        // With a valid number but an empty code, the code toast is shown.
        type(R.id.sure_phone, newMobile());
        click(R.id.make_card_btn);
        assertEquals("请填写验证码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void countdownEndsWithTheButtonBackOn() {
        activity = Robolectric.buildActivity(SureActivity.class).setup().get();
        type(R.id.sure_phone, newMobile());
        TextView send = (TextView) activity.findViewById(R.id.sure_send_btn);
        click(R.id.sure_send_btn);
        // After 30 s the label reads "29 s", and the button stays disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("29 s", send.getText().toString());
        assertFalse(send.isEnabled());
        // 31 more seconds (61 in all) pass the end of the countdown, which restores the retry text
        // and re-enables the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("重新获取验证码", send.getText().toString());
        assertTrue(send.isEnabled());
    }
}
