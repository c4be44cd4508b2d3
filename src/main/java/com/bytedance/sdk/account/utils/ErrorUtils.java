/*
 * Delegates to the host AccountNetwork's getErrorCode, so c.a must have set the config first.
 */
package com.bytedance.sdk.account.utils;

import android.content.Context;

import com.ss.android.a.c;

/** Maps a failure to an account error code through the host's network. */
public class ErrorUtils {
    public static int getErrorCode(Context context, Throwable t) {
        return c.config.getNetwork().getErrorCode(context, t);
    }
}
