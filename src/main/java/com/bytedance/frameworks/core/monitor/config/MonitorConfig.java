/*
 * Returns fixed defaults for every app name and monitor type; no argument changes any result.
 */
package com.bytedance.frameworks.core.monitor.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-app monitor upload settings. Nothing in the tree fetches the monitor server's config, so every app
 * has the defaults: no upload urls, 100 queued items kept up to a week, uploads not stopped.
 */
public class MonitorConfig {
    public static List<String> getUploadUrls(String appName, String monitorType) {
        // A new empty list on each call, so one caller's edits don't carry over to the next.
        return new ArrayList<>();
    }

    public static int getMaxCount(String appName) {
        return 100;
    }

    public static long getMaxAge(String appName) {
        // 604,800,000 ms: 7*24*3600 is 604800 as an int, and the L on 1000 makes the last multiply
        // a long one.
        return 7 * 24 * 3600 * 1000L;
    }

    public static boolean isUploadStopped(String appName) {
        return false;
    }

    public static long getStopDuration(String appName) {
        return 0;
    }
}
