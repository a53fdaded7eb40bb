/*
 * Runs HTTP requests on OkHttp's background threads and delivers each outcome to a ResultCallback
 * on the main thread. The two POST methods and the GET pass through builder, which adds the
 * optional Authorization header, and then through send, which enqueues the call. send reads the
 * body off the main thread and splits the outcomes: only a 2xx status reaches onResponse. Any
 * other status, a body read failure or a network failure is posted to onError. The lazily created
 * singleton shares one client and one main-thread handler across all calls.
 */
package com.evvevio.qinnza.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

/**
 * Asynchronous requests whose answers are delivered on the main thread. A 2xx body goes to
 * onResponse; any other status, or a network failure, goes to onError.
 */
public class OkHttpClientManager {
    /**
     * Created on the first getInstance call, which is synchronized so that concurrent first calls
     * still get one instance.
     */
    private static OkHttpClientManager mInstance;
    private final OkHttpClient mOkHttpClient = new OkHttpClient();
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread OkHttp answers
     * on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static synchronized OkHttpClientManager getInstance() {
        if (mInstance == null)
            mInstance = new OkHttpClientManager();
        return mInstance;
    }

    /**
     * Form POST of params.
     */
    public void postAsyn(String url, ResultCallback<String> callback, Map<String, String> params) {
        // A null authorization sends no Authorization header at all, not an empty one.
        postAsyn_header(url, null, callback, params);
    }

    /**
     * Form POST of params with authorization as the Authorization header, e.g. "Bearer token".
     */
    public void postAsyn_header(String url, String authorization, ResultCallback<String> callback, Map<String, String> params) {
        FormEncodingBuilder form = new FormEncodingBuilder();
        // params must not be null; each entry becomes one url-encoded form field, in map iteration
        // order.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.add(entry.getKey(), entry.getValue());
        }
        send(builder(url, authorization).post(form.build()).build(), callback);
    }

    /**
     * GET with authorization as the Authorization header.
     */
    public void _getHeadAsyn(String url, String authorization, ResultCallback<String> callback) {
        send(builder(url, authorization).build(), callback);
    }

    private Request.Builder builder(String url, String authorization) {
        Request.Builder builder = new Request.Builder().url(url);
        if (authorization != null)
            builder.header("Authorization", authorization);
        return builder;
    }

    private void send(final Request request, final ResultCallback<String> callback) {
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request failed, IOException e) {
                sendError(request, e, callback);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // The body is read here on the OkHttp thread, before the status check, so
                    // error messages can include it and the main thread does no I/O.
                    final String body = response.body().string();
                    if (!response.isSuccessful()) {
                        // For example, a 404 with body "nope" reaches onError as IOException "HTTP
                        // 404: nope".
                        sendError(request, new IOException("HTTP " + response.code() + ": " + body), callback);
                        // Returning here keeps a failed status from also reaching onResponse.
                        return;
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(body);
                        }
                    });
                } catch (IOException e) {
                    // A body that cannot be read is reported through onError as well, so the
                    // caller still gets a callback.
                    sendError(request, e, callback);
                }
            }
        });
    }

    /**
     * Posts to the main-thread handler so onError runs on the UI thread, like onResponse; the
     * request passed on is the one built here.
     */
    private void sendError(final Request request, final Exception e, final ResultCallback<String> callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(request, e);
            }
        });
    }

    public static abstract class ResultCallback<T> {
        public abstract void onError(Request request, Exception e);

        public abstract void onResponse(T response);
    }
}
