package com.evvevio.qinnza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.evvevio.qinnza.model.OAuthCredential;
import com.evvevio.qinnza.service.AuthService;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import rx.Subscriber;
import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the server stand-in, which the tests start themselves.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final AtomicInteger MOBILES = new AtomicInteger((int) (System.nanoTime() % 10000000));

    protected static StubServer server;
    private static FileLock runLock;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            // One test run at a time on this machine, since the server takes fixed ports.
            runLock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "qinnza-tests.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
            server = StubServer.start();
        }
    }

    @Before
    public void clearWeChatRequests() {
        WXAPIFactory.sentRequests().clear();
    }

    /**
     * Lets answers still on their way (a screen's loads the test did not wait for) arrive while
     * this test's app exists; one arriving during the next test's set-up would break it.
     */
    @After
    public void letLateAnswersArrive() throws Exception {
        // A sign-in screen left open keeps its Timer posting to the main looper every second, into
        // later tests' set-up; pausing it cancels the Timer.
        for (Activity open : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (open instanceof MobileLoginActivity) {
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(open);
            }
        }
        runMainLooper(500);
    }

    /** Runs the main looper for that long in real time, its clock moving on alike. */
    private static void runMainLooper(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    protected static App app() {
        return App.getInstance();
    }

    /** A mobile number no earlier test has used, since the server keeps its users. */
    protected static String newMobile() {
        return String.format("139%08d", MOBILES.incrementAndGet() % 100000000);
    }

    /**
     * Runs the main looper, where background answers arrive, until the condition holds. The
     * looper's clock moves on with real time, so delayed messages (Picasso's batches) run too.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * Runs the main looper for two seconds while late answers arrive, and fails on any error that
     * reached the thread's last-resort handler, as a callback failing on a closed screen does.
     */
    protected static void settleWithoutUncaughtErrors() throws Exception {
        final List<Throwable> errors = new ArrayList<>();
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler handler = thread.getUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler((t, e) -> errors.add(e));
        try {
            runMainLooper(2000);
        } finally {
            thread.setUncaughtExceptionHandler(handler);
        }
        assertTrue(errors.toString(), errors.isEmpty());
    }

    protected static void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = WXAPIFactory.WECHAT_PACKAGE;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Has the server send an SMS code to the mobile, as the sign-in screen does. */
    protected static String requestCode(final String mobile) throws Exception {
        AuthService.newInstance(app()).requestAuthCode(mobile).subscribe();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.lastCode(mobile) != null;
            }
        });
        return server.lastCode(mobile);
    }

    /** Signs a new user in through the program's AuthService, which stores credential and user. */
    protected static String signIn() throws Exception {
        String mobile = newMobile();
        final boolean[] done = {false};
        AuthService.newInstance(app()).authenticate(mobile, requestCode(mobile))
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                        done[0] = true;
                    }

                    @Override
                    public void onError(Throwable e) {
                        throw new AssertionError(e);
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                    }
                });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
        return mobile;
    }

    /** Replaces the stored credential by one the server refuses. */
    protected static void revokeCredential() {
        OAuthCredential revoked = new OAuthCredential();
        revoked.setAccessToken("revoked");
        app().setCredential(revoked);
    }

    /** Waits until a dialog shows that message. */
    protected static void waitForDialog(final String message) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                TextView text = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
                return text != null && dialog.isShowing() && message.equals(text.getText().toString());
            }
        });
    }

    /** Waits until the activity starts another one, checks its class and starts it. */
    protected static <T extends Activity> T next(final Activity from, Class<T> cls) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
