/*
 * Adds a Handler and a platform string, fixed at construction, for subclasses to post messages
 * with and to build parameters from.
 */
package com.bytedance.sdk.account.request;

import android.content.Context;
import android.os.Handler;

public abstract class HandlerRequest<T extends ApiResult> extends ParamsGetRequest<T> {
    protected final Handler handler;
    protected final String platform;

    protected HandlerRequest(Handler handler, Context context, String str, T t) {
        super(context, t);
        this.handler = handler;
        this.platform = str;
    }
}
