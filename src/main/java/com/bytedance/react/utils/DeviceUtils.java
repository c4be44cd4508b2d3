/*
 * Status bar helpers: the bar's height from the platform's status_bar_height dimen, a check of
 * Build.MANUFACTURER, and a vendor window flag for dark status bar text that is reached by
 * reflection.
 */
package com.bytedance.react.utils;

import android.content.Context;
import android.os.Build;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DeviceUtils {

    public static int getStatusBarHeight(Context context) {
        if (context == null) {
            return 0;
        }
        // The dimen is looked up by name in the android package. The result is 0 when the resource
        // is absent or the context is null.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isMiui() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** MIUI's own dark status bar text switch (its window extra flags). */
    public static boolean setMiuiStatusBarDarkMode(boolean darkmode, Window window) {
        if (window == null) {
            return false;
        }
        try {
            // The class, field and method are all found at run time. On devices that lack them,
            // the exception is caught and the method returns false instead of crashing.
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int darkModeFlag = field.getInt(layoutParams);
            Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            // setExtraFlags takes a value and a mask, and the mask is always the dark flag. True
            // sets only that flag, false clears only it, and other extra flags are left alone.
            setExtraFlags.invoke(window, darkmode ? darkModeFlag : 0, darkModeFlag);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
