// Stand-in for the vendor's performance monitor SDK (not served): keeps the listeners;
// request reports and queued logs go to the log, nothing is uploaded.
package com.bytedance.framwork.core.monitor;

import android.util.Log;

import org.json.JSONObject;

import java.util.concurrent.CopyOnWriteArrayList;

public class MonitorManager {
    private static final CopyOnWriteArrayList<MonitorListener> listeners = new CopyOnWriteArrayList<>();
    private static final MonitorManager instance = new MonitorManager();

    public static void addListener(MonitorListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static MonitorManager getInstance() {
        return instance;
    }

    public static void monitorRequest(long duration, long sendTime, String url, String ip, String traceCode, int status, JSONObject extra) {
        MonitorReporter.monitorStatus("api_all " + url, status, extra);
    }

    /** No server config: the listeners' own default interval applies. */
    public long getReportIntervalSeconds() {
        return 0;
    }

    public String getNetworkType() {
        return "";
    }

    public String getSessionId() {
        return "";
    }

    /** No server config lists URLs to leave out: every URL is monitored. */
    public boolean shouldMonitorUrl(String url) {
        return true;
    }

    public void enqueueLog(String log) {
        Log.d("MonitorManager", log);
    }
}
