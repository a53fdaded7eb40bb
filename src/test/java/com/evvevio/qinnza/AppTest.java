/*
 * Checks that app start configures Realm schema version 2 and the WeChat app id, and that a
 * signed-in credential survives a restart.
 */
package com.evvevio.qinnza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evvevio.qinnza.service.AuthService;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import io.realm.Realm;

import org.junit.Test;

public class AppTest extends AppTestBase {
    @Test
    public void startConfiguresRealmAndWeChatAndLoadsTheStoredCredential() throws Exception {
        assertEquals(2, Realm.getDefaultConfiguration().getSchemaVersion());
        assertEquals(AuthService.WECHAT_APP_ID, WXAPIFactory.registeredAppId);
        assertNull(app().getCredential());

        signIn();
        String token = app().getCredential().getAccessToken();
        // With the in-memory credential cleared, the token can only come back from what onCreate
        // reloads from storage.
        app().setCredential(null);
        // The app starts again on the same data.
        app().onCreate();
        assertEquals(token, app().getCredential().getAccessToken());
    }
}
