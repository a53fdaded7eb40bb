/*
 * Tests of mobile-number login: the empty-field toasts, the code request with its cooldown and
 * sign-in with the code the server sent, the wrong-code toast, and that a pause, stop and destroy
 * leaves no countdown timer thread alive. `start` builds a fresh activity into `mActivity`, which
 * `type` and the click steps use.
 */
package com.evvevio.qinnza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;
import android.widget.EditText;

import com.evvevio.qinnza.service.AuthService;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MobileLoginActivityTest extends AppTestBase {
    private MobileLoginActivity mActivity;

    private void start() {
        mActivity = Robolectric.buildActivity(MobileLoginActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) mActivity.findViewById(id)).setText(text);
    }

    @Test
    public void emptyFieldsShowToasts() {
        start();
        mActivity.findViewById(R.id.btn_auth_code).performClick();
        // With no mobile, the code button only toasts. Once a mobile is typed but no code, the
        // sign-in button toasts the other message.
        assertEquals("请先填写手机号", ShadowToast.getTextOfLatestToast());
        type(R.id.et_auth_mobile, "13900000000");
        mActivity.findViewById(R.id.btn_auth_mobile).performClick();
        assertEquals("请先填写手机号或验证码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codeRequestStartsTheCooldownAndTheSentCodeSignsIn() throws Exception {
        start();
        final String mobile = newMobile();
        type(R.id.et_auth_mobile, mobile);
        Button codeButton = (Button) mActivity.findViewById(R.id.btn_auth_code);
        codeButton.performClick();
        assertFalse(codeButton.isEnabled());
        // The button is disabled and reads "60s" right after the click, before the server answers.
        assertEquals("60s", codeButton.getText().toString());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // `lastCode` stays null until the code request has reached the server.
                return server.lastCode(mobile) != null;
            }
        });

        type(R.id.et_auth_code, server.lastCode(mobile));
        mActivity.findViewById(R.id.btn_auth_mobile).performClick();
        next(mActivity, MainActivity.class);
        assertEquals(mobile, AuthService.newInstance(app()).getActiveUser().getMobile());
    }

    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // `java.util.Timer` names its threads "Timer-" followed by a number by default.
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void aPauseWithoutStopLeavesNoCountdownTimerBehind() throws Exception {
        // The snapshot keeps timers left from other tests out of the count; the wait ends once no
        // timer started here is still alive.
        final Set<Thread> before = timerThreads();
        Robolectric.buildActivity(MobileLoginActivity.class).setup().pause().resume().pause().stop().destroy();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Set<Thread> left = timerThreads();
                left.removeAll(before);
                return left.isEmpty();
            }
        });
    }

    @Test
    public void wrongCodeShowsTheFailureToast() throws Exception {
        start();
        String mobile = newMobile();
        // The mobile gets a real code first, so the failure comes from the code's value rather
        // than from a missing request.
        requestCode(mobile);
        type(R.id.et_auth_mobile, mobile);
        // The server's codes run from 1000 to 9999.
        type(R.id.et_auth_code, "0000");
        mActivity.findViewById(R.id.btn_auth_mobile).performClick();
        final String failed = mActivity.getString(R.string.error_login_failed);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failed.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
