/*
 * Stand-in for OkGo 2.x's com.lzy.okgo.OkGo (the OkGo library is not served): only what the app calls, on okhttp 3.
 */
package com.lzy.okgo;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.request.PostRequest;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkGo {

    private static OkGo instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Handler delivery = new Handler(Looper.getMainLooper());

    public static synchronized OkGo getInstance() {
        if (instance == null) {
            instance = new OkGo();
        }
        return instance;
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    /** Cancels the queued and running calls with this tag; their execute() fails with IOException "Canceled". */
    public void cancelTag(Object tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /** Runs the request on the calling thread. */
    public Response execute(Request request) throws IOException {
        Call call = client.newCall(request);
        try {
            return call.execute();
        } catch (IOException e) {
            if (call.isCanceled()) {
                throw new IOException("Canceled", e);
            }
            throw e;
        }
    }

    /** Handler of the main thread, where callbacks are delivered. */
    public Handler getDelivery() {
        return delivery;
    }
}
