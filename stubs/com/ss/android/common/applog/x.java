// Stand-in for the vendor's AppLog facade `x` (com.ss.android.common.applog, not served): the device ids, page and audio session marks, logged to logcat.
package com.ss.android.common.applog;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ss.android.deviceregister.d;

import java.util.Map;

public class x {
    private static long resumedAt;
    private static boolean audioPlaying;

    /** Nothing is queued here: events are written when they are logged. */
    public static void a() {
    }

    public static void a(Map<String, String> params) {
        d.a(params);
    }

    public static void a(Activity activity) {
        Log.v("AppLog", "create " + activity.getClass().getSimpleName());
    }

    /** Audio started playing: the session stays active in the background. */
    public static void b(Context context) {
        audioPlaying = true;
    }

    public static void c(Context context) {
        audioPlaying = false;
    }

    public static String c() {
        return d.d();
    }

    public static String d() {
        return d.f();
    }

    public static void d(Activity activity) {
        resumedAt = System.currentTimeMillis();
    }

    public static String e() {
        return d.e();
    }

    public static void e(Activity activity) {
        Log.v("AppLog", activity.getClass().getSimpleName() + " shown " + (System.currentTimeMillis() - resumedAt)
                + " ms, audio " + audioPlaying);
    }
}
