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

    /** Whether the monitor's switch for a log type is on; the stand-in has no server config, so none is. */
    public static boolean a(String logType) {
        return false;
    }

    public static void a(String logType, JSONObject log) {
        MonitorReporter.monitorStatus(logType, 0, log);
    }

    /** An API call (all calls). */
    public static void a(long duration, long sendTime, String url, String ip, String traceCode, int status, JSONObject extra) {
        MonitorReporter.monitorStatus("api_all " + url, status, extra);
    }

    /** A failed API call. */
    public static void b(long duration, long sendTime, String url, String ip, String traceCode, int status, JSONObject extra) {
        MonitorReporter.monitorStatus("api_error " + url, status, extra);
    }

    /** Whether the app is in the background; the monitor keeps it for its reports. */
    public static void a(boolean isBackground) {
        background = isBackground;
    }
}
