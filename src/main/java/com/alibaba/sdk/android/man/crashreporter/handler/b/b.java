package com.alibaba.sdk.android.man.crashreporter.handler.b;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.sdk.android.man.crashreporter.MotuCrashReporter;

/**
 * 定时向主线程投递任务，检测主线程是否在超时时间内响应
 */
public class b extends Thread{

    /**
     * Default timeout in milliseconds. run() waits in whole seconds, so only multiples of 1000
     * count fully: 5500 waits 5 seconds.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 5000;
    private static final a_2 DEFAULT_ANR_LISTENER = new a_2() {
        @Override public void c(String message) { }
        @Override public void a(String count, int value) {}
    };
    private static final b_2 DEFAULT_INTERRUPTION_LISTENER =
            new b_2() {
                @Override public void a(InterruptedException e) {
                    Log.w("ANRWatchdog", "Interrupted: " + e.getMessage());
                }
            };
    private final int timeoutMillis;
    private a_2 anrListener = DEFAULT_ANR_LISTENER;
    private b_2 interruptionListener = DEFAULT_INTERRUPTION_LISTENER;
    /**
     * Bound to the main looper, so the tick runnable runs on the main thread that is being
     * watched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String message = "";
    private boolean logOnly = false;

    private volatile int tick = 0;

    /**
     * Runs on the main thread. tick is volatile so the watchdog thread sees each increment. Only
     * inequality with the snapshot matters, so wrapping at 10 is harmless unless exactly ten ticks
     * run between two checks.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick = (tick + 1) % 10;
        }
    };

    public b() {
        this(DEFAULT_TIMEOUT_MILLIS);
    }

    public b(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Passing null restores the default listener, which ignores both callbacks.
     */
    public b a(a_2 listener) {
        if (listener == null) {
            this.anrListener = DEFAULT_ANR_LISTENER;
        } else {
            this.anrListener = listener;
        }
        return this;
    }

    /**
     * Register a listener for interruptions of the watchdog thread. Passing {@code null} restores
     * the default behaviour (log with log level warning).
     * @param listener Listener for interrupted events.
     * @return this object, allowing for chaining of calls to setter methods.
     */
    public b a(b_2 listener) {
        if (listener == null) {
            this.interruptionListener = DEFAULT_INTERRUPTION_LISTENER;
        } else {
            this.interruptionListener = listener;
        }
        return this;
    }

    /**
     * Set the message that is passed to the listener when the main thread does not respond.
     * @param message Message to pass, {@code null} is stored as an empty message.
     * @return this object, allowing for chaining of calls to setter methods.
     */
    public b a(String message) {
        if (message == null) {
            message = "";
        }
        this.message = message;
        return this;
    }

    /**
     * Set the message to {@code null}.
     * @return this object, allowing for chaining of calls to setter methods.
     */
    public b a() {
        this.message = null;
        return this;
    }

    public void a(boolean logOnly) {
        this.logOnly = logOnly;
    }

    @Override
    public void run() {
        setName("ANR-WatchDog");
        int lastTick;
        int activeMainCount = 1;
        while (!isInterrupted()) {
            // 向主线程投递计数任务，若计数发生变化则说明主线程可以执行，没有阻塞
            lastTick = tick;
            mainHandler.post(ticker);
            try {
                // Polls once per second for up to timeoutMillis/1000 seconds. A timeout below 1000
                // skips polling and checks the tick immediately.
                for (int count = 1; count <= timeoutMillis / 1000; count++){
                    Thread.sleep(1000);
                    if(lastTick != tick){
                        // Reports how many seconds the main thread took to respond, as a string,
                        // with value 1.
                        anrListener.a(String.valueOf(count), 1);
                        //第三次检测到主线程响应后睡一分钟
                        if (++activeMainCount > 3){
                            Thread.sleep(60000L);
                            activeMainCount = 1;
                            break;
                        }
                        // Sleeps out the rest of the timeout so each cycle lasts about
                        // timeoutMillis. With 5000 and a response at count 2, it sleeps 3000 ms.
                        Thread.sleep((timeoutMillis / 1000 - count) * 1000); //睡眠剩下的时间
                        break;
                    }
                }

            } catch (InterruptedException e) {
                // An interrupt ends the thread after notifying the listener, and no further checks
                // run.
                interruptionListener.a(e);
                return;
            }

            // 超时后计数仍未变化则判定主线程阻塞
            if (lastTick == tick && MotuCrashReporter.getInstance().getCrashReporterState() == -1) {
                anrListener.c(message);
                // 通知过一次后不再检测
                break;
            }
        }
    }

    /** An interface for listeners that are called when an ANR is detected. */
    public interface a_2 {
        /** Called when the main thread responded within the timeout. */
        void a(String count, int value);

        /** Called when the main thread did not respond within the timeout. */
        void c(String message);
    }

    /** An interface for listeners that are called when the watchdog is interrupted. */
    public interface b_2 {
        /** Called when the watchdog is interrupted. */
        void a(InterruptedException exception);
    }
}
