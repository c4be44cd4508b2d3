/*
 * Base for account requests. submit runs the task on a shared cached thread pool, and results come
 * back through Runnables posted to a Handler on the main looper, where the kept callback is
 * released before it is invoked. The nested parsers read the user and session fields of a login
 * answer.
 */
package com.bytedance.sdk.account.task;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.account.api.response.AccountCallback;
import com.bytedance.sdk.account.request.ApiDataResult;
import com.bytedance.sdk.account.user.UserInfo2;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * A request run off the main thread; its callbacks are posted back to the main thread.
 */
public abstract class NetworkTask implements Runnable {
    /**
     * A cached pool reuses idle threads and creates new ones when all are busy, so one request
     * never queues behind another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Tasks hold their callbacks weakly: the API keeps each one reachable here until its result is handed on. */
    private static final java.util.Set<Object> IN_FLIGHT = java.util.Collections.synchronizedSet(
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>()));

    /**
     * The set compares by identity and is synchronized because keep and release can be called from
     * different threads; a null callback is never stored.
     */
    public static <C> C keep(C callback) {
        if (callback != null) IN_FLIGHT.add(callback);
        return callback;
    }

    static void release(Object callback) {
        IN_FLIGHT.remove(callback);
    }

    public void submit() {
        EXECUTOR.execute(this);
    }

    protected void postCallback(CallbackTask task) {
        MAIN.post(task);
    }

    protected <T> void dispatchCallback(final WeakReference<AccountCallback<T>> callbackRef, final T result) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                AccountCallback<T> callback = callbackRef.get();
                release(callback);
                if (callback != null) callback.onResult(result);
            }
        });
    }

    /** Reads the user a login answers with from its data object. */
    public static class ResponseParser {
        public static UserInfo2 parseUserInfo(JSONObject response, JSONObject data) throws Exception {
            // user_id is required, and getLong throws JSONException when it is missing; new_user
            // defaults to false.
            return new UserInfo2(data.getLong("user_id"), data.optBoolean("new_user"));
        }
    }

    public static class OAuthResponseParser {
        public static void parseSuccess(JSONObject response, JSONObject data, ApiDataResult result) throws Exception {
            result.userInfo = ResponseParser.parseUserInfo(response, data);
            result.sessionId = data.optString("session_key");
        }

        public static void parseError(ApiDataResult result, JSONObject data) {
            // A null data leaves any earlier errorMessage in place.
            if (data != null) result.errorMessage = data.optString("description");
        }
    }
}
