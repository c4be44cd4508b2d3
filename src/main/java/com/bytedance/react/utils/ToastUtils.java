/*
 * Shows short toasts through RNCustomToast, with an optional icon. A null context or an empty
 * message shows nothing.
 */
package com.bytedance.react.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.bytedance.react.widget.RNCustomToast;

public class ToastUtils {

    public static void showToast(Context context, String message) {
        if (context == null || Tools.isEmpty(message)) {
            return;
        }
        RNCustomToast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message, Drawable icon) {
        if (context == null || Tools.isEmpty(message)) {
            return;
        }
        RNCustomToast toast = RNCustomToast.makeText(context, message, Toast.LENGTH_SHORT);
        // The icon is set before show, so the toast appears with it.
        toast.setIcon(icon);
        toast.show();
    }
}
