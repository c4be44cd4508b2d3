/*
 * Holds one summed request group in public mutable fields. count starts at 1 because a new record
 * already stands for its first request.
 */
package com.bytedance.article.common.monitor.model;

import org.json.JSONObject;

/**
 * The requests ImageMonitor has summed under one key: the latest uri, ip, time and extra, the summed
 * duration and the count.
 */
public class RequestRecord {
    public String uri;
    public int status;
    public String ip;
    public long timestamp;
    /**
     * duration divided by count gives the mean, e.g. 900 ms over 3 requests is 300.
     */
    public long duration;
    public int count = 1;
    public JSONObject extra;

    public RequestRecord(String uri, int status, String ip, long timestamp, long duration, JSONObject extra) {
        this.uri = uri;
        this.status = status;
        this.ip = ip;
        this.timestamp = timestamp;
        this.duration = duration;
        this.extra = extra;
    }
}
