/*
 * Checks where SplashActivity sends the user depending on the stored credential. Without one, it
 * opens mobile sign-in, or WeChat sign-in when WeChat is installed. With a valid credential, it
 * fetches the user and opens MainActivity. With a refused credential, it returns to mobile
 * sign-in.
 */
package com.evvevio.qinnza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvevio.qinnza.service.AuthService;
import com.evvevio.qinnza.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTestBase {
    @Test
    public void withoutCredentialGoesToMobileSignIn() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next(splash, MobileLoginActivity.class);
        // The splash must finish so that Back does not return to it.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutCredentialAndWithWeChatGoesToWeChatSignIn() throws Exception {
        installWeChat();
        next(Robolectric.buildActivity(SplashActivity.class).setup().get(), WXEntryActivity.class);
    }

    @Test
    public void withCredentialFetchesTheUserThenGoesToMain() throws Exception {
        String mobile = signIn();
        next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
        // The fetched user must be the one that signIn created.
        assertEquals(mobile, AuthService.newInstance(app()).getActiveUser().getMobile());
    }

    @Test
    public void refusedCredentialGoesBackToSignIn() throws Exception {
        // A credential the server refuses sends the splash back to mobile sign-in instead of
        // MainActivity.
        revokeCredential();
        next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MobileLoginActivity.class);
    }
}
