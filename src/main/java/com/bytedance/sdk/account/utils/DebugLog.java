/*
 * Logs the message at debug level under the fixed tag AccountSDK; the context plays no part.
 */
package com.bytedance.sdk.account.utils;

import android.content.Context;
import android.util.Log;

/** Debug log of the account SDK. */
public class DebugLog {
    public static void log(Context context, String message) {
        Log.d("AccountSDK", message);
    }
}
