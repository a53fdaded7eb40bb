/*
 * Runs the app screen by screen and prints each one. `launch` logs the app's startup state and
 * builds `SplashActivity`. It then loops: it idles the main looper in 10 ms steps until the front
 * activity starts another or 15 s pass. It builds the started activity from its intent and prints
 * it. The loop stops at the first screen that starts nothing within its window. `print` and
 * `collect` walk the decor view tree for the texts shown.
 */
package com.evvevio.qinnza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, against the running server stand-in: App, then the
 * launcher SplashActivity and each screen it goes on to, printing the screen in front and its
 * texts. Not a test (the README says how to run it).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        System.out.println("App started: Realm schema version " + Realm.getDefaultConfiguration().getSchemaVersion()
                + ", WeChat registered as " + WXAPIFactory.registeredAppId
                + ", stored credential: " + (App.getInstance().getCredential() != null));
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(activity);
        while (true) {
            // The 15 s deadline is reset for each screen.
            long end = System.currentTimeMillis() + 15000;
            while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                // `idle` runs posted tasks, and the sleep gives background answers real time to
                // arrive before the next check.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // Null means nothing was started within the window, which ends the walk.
            if (intent == null) {
                break;
            }
            // `asSubclass` throws `ClassCastException` if the named class is not an `Activity`.
            Class<? extends Activity> next =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(next, intent).setup().get();
            print(activity);
        }
    }

    private static void print(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen in front: " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : "") + " " + texts);
    }

    private static void collect(View view, List<String> texts) {
        // Hidden views are skipped, and children of a hidden group are not shown either. An empty
        // `TextView` contributes its hint in parentheses, for example "(null)" when it has no
        // hint.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            texts.add(text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
