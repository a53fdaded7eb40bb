package com.evvevio.qinnza;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.evvevio.qinnza.utils.Constants;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** For the older-version classes: their shared state in Constants, a plain host, the server's view. */
public abstract class LegacyTestBase extends AppTestBase {
    @Before
    public void resetConstants() {
        Constants.ACCESS_TOKEN = null;
        Constants.userBean = null;
        Constants.isDoLogin = false;
        Constants.collcetTempList.clear();
    }

    /** Signs a new user in and hands its token to the older classes. */
    protected static String signInLegacy() throws Exception {
        String mobile = signIn();
        Constants.ACCESS_TOKEN = app().getCredential().getAccessToken();
        return mobile;
    }

    protected ActivityController<FragmentActivity> hostController;

    /** Then closes the host, which also cancels the image loads still running for it. */
    @After
    @Override
    public void letLateAnswersArrive() throws Exception {
        super.letLateAnswersArrive();
        if (hostController != null) {
            hostController.pause().stop().destroy();
        }
    }

    protected FragmentActivity host(Fragment fragment) {
        hostController = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = hostController.get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    /** Runs the main looper with the clock moving, so layout passes and delayed posts happen. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A request to the server as the signed-in user; the answer's body. */
    protected static String api(String method, String path, RequestBody body) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url("https://app.example" + path)
                .header("Authorization", "Bearer " + Constants.ACCESS_TOKEN).method(method, body).build())
                .execute().body().string();
    }

    /** The designs of the user's favorites in the server's order. */
    protected static List<Integer> favoriteDesignIds() throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement e : new JsonParser().parse(api("GET", "/api/users/me/favorites/", null))
                .getAsJsonObject().getAsJsonArray("results"))
            ids.add(e.getAsJsonObject().getAsJsonObject("design").get("id").getAsInt());
        return ids;
    }
}
