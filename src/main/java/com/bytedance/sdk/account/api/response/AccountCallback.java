/*
 * Single-method result listener; NetworkTask.dispatchCallback invokes onResult from a post to the
 * main looper.
 */
package com.bytedance.sdk.account.api.response;

/** Receives the result of an account call on the main thread. */
public abstract class AccountCallback<T> {
    public abstract void onResult(T response);
}
