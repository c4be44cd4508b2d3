/*
 * Monitors check isEnabled, which is true once BatteryProvider has a context, and then add records
 * to one shared static list.
 */
package com.bytedance.apm.battery.core;

import com.bytedance.frameworks.core.monitor.model.MonitorRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the battery monitors' records; on once the battery monitoring has a context.
 */
public class BatteryTracker {
    private static final List<MonitorRecord> records = new ArrayList<>();

    public static boolean isEnabled() {
        return BatteryProvider.getInstance().getContext() != null;
    }

    public static void addRecord(MonitorRecord record) {
        // Adds hold the list's lock, because an ArrayList isn't safe for concurrent writes.
        synchronized (records) {
            records.add(record);
        }
    }
}
