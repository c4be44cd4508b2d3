// Stand-in for the vendor's performance monitor SDK (not served): reports go to the log, nothing is uploaded.
package com.bytedance.framwork.core.monitor;

import android.util.Log;

import org.json.JSONObject;

public class MonitorReporter {
    public static void monitorPerformance(String type, String scene, JSONObject metric, JSONObject extra, JSONObject category) {
        Log.d("MonitorReporter", type + " " + scene + " " + metric);
    }

    public static void monitorStatus(String name, int status, JSONObject extra) {
        Log.d("MonitorReporter", name + " " + status + " " + extra);
    }
}
