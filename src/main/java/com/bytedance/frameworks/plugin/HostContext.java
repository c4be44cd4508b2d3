/*
 * Stores the host's application context in a volatile static; getContext returns null until
 * setContext runs.
 */
package com.bytedance.frameworks.plugin;

import android.content.Context;

/**
 * The host app's context, which the plugin framework resolves plugin components against.
 */
public class HostContext {
    private static volatile Context context;

    public static void setContext(Context host) {
        context = host.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
