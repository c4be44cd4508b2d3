/*
 * Stores one battery sample that can't change after construction, except its public type, stamped
 * with the launch id and the process name.
 */
package com.bytedance.frameworks.core.monitor.model;

import android.app.Application;

import java.util.UUID;

/**
 * One battery sample of a type: whether the app was in front, when, and the value (a held time or a
 * counter's total), with the process and the launch it was taken in.
 */
public class MonitorRecord {
    /**
     * Made once when the class loads, so all records of one process run share it, and a new run
     * gets a new one.
     */
    private static final String LAUNCH_UUID = UUID.randomUUID().toString();

    public String type;
    private final boolean front;
    private final long timestamp;
    private final long accumulated;
    private final String startUuid = LAUNCH_UUID;
    /**
     * Read at construction through the platform's Application.getProcessName, so each record names
     * the process that built it.
     */
    private final String processName = Application.getProcessName();

    public MonitorRecord(boolean front, long timestamp, String type, long accumulated) {
        this.front = front;
        this.timestamp = timestamp;
        this.type = type;
        this.accumulated = accumulated;
    }

    public boolean isFront() {
        return front;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getAccumulated() {
        return accumulated;
    }

    public String getStartUuid() {
        return startUuid;
    }

    public String getProcessName() {
        return processName;
    }
}
