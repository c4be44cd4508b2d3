/*
 * Runnable posted to the main looper that delivers one ApiResponse to a weakly held BaseCallback.
 */
package com.bytedance.sdk.account.task;

import com.bytedance.sdk.account.BaseCallback;
import com.bytedance.sdk.account.api.response.ApiResponse;

import java.lang.ref.WeakReference;

/** Hands a task's response to its callback, if the callback is still reachable. */
public class CallbackTask implements Runnable {
    private final WeakReference<? extends BaseCallback> callbackRef;
    private final ApiResponse response;

    public CallbackTask(WeakReference<? extends BaseCallback> callbackRef, ApiResponse response) {
        this.callbackRef = callbackRef;
        this.response = response;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        BaseCallback callback = callbackRef.get();
        // Releasing before the call frees the kept callback even if onResponse throws; a collected
        // callback turns this into a removal of null, which the identity set accepts.
        NetworkTask.release(callback);
        if (callback != null) callback.onResponse(response);
    }
}
