/*
 * Stand-in for OkGo 2.x's com.lzy.okgo.callback.AbsCallback (the OkGo library is not served): the members the app
 * overrides.
 */
package com.lzy.okgo.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class AbsCallback<T> {

    /** Turns the response into the result (not called by the synchronous execute()). */
    public abstract T convertSuccess(Response response) throws Exception;

    /** Result of a successful call (not called by the synchronous execute()). */
    public abstract void onSuccess(T t, Call call, Response response);

    /** Upload progress of the request body, delivered on the main thread; progress runs from 0 to 1. */
    public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
    }
}
