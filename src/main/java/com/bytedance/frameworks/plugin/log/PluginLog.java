/*
 * Logs plugin messages under the Plugin tag: info at info level, and error with its throwable at
 * error level.
 */
package com.bytedance.frameworks.plugin.log;

import android.util.Log;

public class PluginLog {
    private static final String TAG = "Plugin";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
