/*
 * Immutable triple that CallbackTask hands to BaseCallback.onResponse; type is the issuing task's
 * code, for example 1002 for SendCodeTask.
 */
package com.bytedance.sdk.account.api.response;

/** A task's outcome: success flag, the task's result code and its model. */
public class ApiResponse<T> {
    public final boolean success;
    public final int type;
    public final T data;

    public ApiResponse(boolean success, int type, T data) {
        this.success = success;
        this.type = type;
        this.data = data;
    }
}
