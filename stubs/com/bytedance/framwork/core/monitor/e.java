// Stand-in for the vendor's performance monitor SDK (not served): the minified monitor entry points; reports go to the log.
package com.bytedance.framwork.core.monitor;

import org.json.JSONObject;

public class e {
    private static volatile boolean background;

    public static void a(String event, JSONObject metric, JSONObject category) {
        MonitorReporter.monitorPerformance(event, "", metric, null, category);
    }

    public static void a(String event, int status, JSONObject extra) {
        MonitorReporter.monitorStatus(event, status, extra);
    }

    public static void a(String event, int status, JSONObject metric, JSONObject extra) {
        MonitorReporter.monitorPerformance(event, String.valueOf(status), metric, extra, null);
    }

    /** Whether the app is in the background; the monitor keeps it for its reports. */
    public static void a(boolean isBackground) {
        background = isBackground;
    }
}
