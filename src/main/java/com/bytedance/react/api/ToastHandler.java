/*
 * Shows a toast message with an icon type string in a given context.
 */
package com.bytedance.react.api;

import android.content.Context;

public interface ToastHandler {

    void toast(Context context, String message, String icon);
}
