/*
 * Aggregates image request timings. recordRequest first forwards every request to
 * MonitorManager.monitorRequest. For URLs that pass shouldMonitor, it then merges the request into
 * pendingRecords, keyed by scheme, host and HTTP status, summing durations and counts.
 * flushPendingRecords runs after each recorded request and from the listener's flush. At most once
 * per report interval it drains the map on TaskDispatcher and enqueues one image_monitor JSON log
 * per key. pendingRecords is guarded by synchronizing on itself.
 */
package com.bytedance.article.common.monitor;

import android.net.Uri;
import android.text.TextUtils;

import com.bytedance.article.common.monitor.model.RequestRecord;
import com.bytedance.frameworks.core.thread.PriorityRunnable;
import com.bytedance.frameworks.core.thread.TaskDispatcher;
import com.bytedance.framwork.core.monitor.MonitorListener;
import com.bytedance.framwork.core.monitor.MonitorManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ImageMonitor implements MonitorListener {
    /**
     * Lock for creating the singleton.
     */
    private final static Object instanceLock = new Object();
    /**
     * Volatile so the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile ImageMonitor instance;

    //key 由 scheme、host 和状态码组成
    private final HashMap<String, RequestRecord> pendingRecords = new HashMap<String, RequestRecord>();
    /**
     * Static and shared by all flush attempts; 0 means no flush has happened yet.
     */
    private static volatile long lastFlushTime;

    /**
     * 来自MonitorListener接口的方法
     */
    @Override
    public void flush() {
        try {
            flushPendingRecords();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Runs once, through getInstance, so the listener is registered once.
     */
    private ImageMonitor() {
        MonitorManager.addListener(this);
    }

    public static ImageMonitor getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new ImageMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * 核心函数，开始记录请求耗时
     */
    public void recordRequest(String uri, int http_status, String domain, long duration, JSONObject extra) {
        try {

            // A null extra throws here, and the outer catch then drops the request entirely,
            // including the monitorRequest call.
            long requestStart = extra.optLong("requestStart");
            // Every request reaches MonitorManager, whether or not it is aggregated below.
            MonitorManager.monitorRequest(duration, requestStart, uri, domain, "", http_status, extra);

            if (!shouldMonitor(uri)) {
                return;
            }

            Uri url = Uri.parse(uri);
            String domain2 = url.getHost() ;
            // Example: scheme "https", host "a.b" and status 200 give the key "httpsa.b200". A
            // missing scheme or host contributes "null".
            String key =url.getScheme() + domain2 + http_status ;

            // For an existing key, duration and count accumulate, while uri, timestamp and extra
            // keep the latest request's values. Dividing duration by count gives the average.
            synchronized (pendingRecords) {
                RequestRecord record = pendingRecords.get(key);
                if (record == null) {
                    record = new RequestRecord(uri, http_status, domain, System.currentTimeMillis(), duration, extra);
                    pendingRecords.put(key, record);
                } else {
                    record.duration += duration;//累加耗时
                    record.count ++; //累加次数
                    // ip is replaced only by a non-empty domain, so an empty one keeps the earlier
                    // value.
                    if (!TextUtils.isEmpty(domain)) {//第一次记录的domain 被修改成最近查到的ip
                        record.ip = domain;
                    }
                    //记录同一个key上最近的图片和extra,时间
                    record.uri = uri;
                    record.timestamp = System.currentTimeMillis();
                    record.extra = extra;
                }

            }

            // This usually returns without reporting; see the interval check there.
            flushPendingRecords();//该函数不是每次都执行，而是getReportIntervalMillis()一次
        } catch (Throwable t) {
        }
    }


    /**
     * //该函数不是每次都执行，而是getReportIntervalMillis()一次
     */
    private void flushPendingRecords() {
        // The first call only sets the timestamp, so nothing is reported until a full interval has
        // passed after it.
        if (lastFlushTime == 0) {
            lastFlushTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - lastFlushTime > getReportIntervalMillis()) {
            lastFlushTime = System.currentTimeMillis();
            TaskDispatcher.getInstance().execute(new PriorityRunnable() {
                @Override
                public void run() {
                    try {
                        // The map is copied and cleared under the lock so reporting happens
                        // outside it. Records arriving meanwhile wait for the next flush.
                        HashMap<String, RequestRecord> tmpRecordMap = new HashMap<String, RequestRecord>();
                        synchronized (pendingRecords) {
                            tmpRecordMap.putAll(pendingRecords);
                            pendingRecords.clear();
                        }
                        // An empty snapshot ends the task without enqueuing anything.
                        if (tmpRecordMap.isEmpty()) {
                            return;
                        }
                        for (Map.Entry<String, RequestRecord> entry : tmpRecordMap.entrySet()) {
                            reportRecord(entry.getValue());
                        }
                    } catch (Throwable t) {
                    }
                }
            });
        }
    }

    //每隔interval上传一次数据
    private long getReportIntervalMillis() {
        // The manager's interval, in seconds, is converted to milliseconds when it is positive.
        MonitorManager networkMonitor = MonitorManager.getInstance();
        if ((networkMonitor != null) && (networkMonitor.getReportIntervalSeconds() > 0)) {
            return (networkMonitor.getReportIntervalSeconds() * 1000);
        }
        // The default is 2 * 60 * 1000 = 120,000 ms.
        return 2 * 60 * 1000L;
    }

    private void reportRecord(RequestRecord record) {
        MonitorManager networkMonitor = MonitorManager.getInstance();
        // Without a manager the record is dropped, since it has nowhere to be enqueued.
        if ((record == null) || (networkMonitor == null)) {
            return;
        }
        try {
            JSONObject jo = new JSONObject();
            jo.put("log_type", "image_monitor");
            jo.put("uri", record.uri);
            jo.put("count", record.count);
            jo.put("ip", record.ip);
            jo.put("status", record.status);
            jo.put("timestamp", record.timestamp);
            jo.put("duration", record.duration);
            jo.put("network_type", networkMonitor.getNetworkType());
            // session_id is added only when the manager has a non-empty one.
            if(!TextUtils.isEmpty(networkMonitor.getSessionId())){
                jo.put("session_id" , networkMonitor.getSessionId());
            }

            if (record.extra != null) {
                jo.put("extra", record.extra);
            }
            networkMonitor.enqueueLog(jo.toString());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 判断url是否需要监控
     */
    public boolean shouldMonitor(String url) {
        // URLs are monitored by default when there is no manager or the URL is empty; otherwise
        // the manager's shouldMonitorUrl decides.
        MonitorManager networkMonitor = MonitorManager.getInstance();

        if ((networkMonitor == null) || (TextUtils.isEmpty(url))) {
            return true;
        }
        networkMonitor = MonitorManager.getInstance();
        return ((networkMonitor == null) || (!networkMonitor.shouldMonitorUrl(url))) ? false : true;
    }



}
