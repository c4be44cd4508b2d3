/*
 * Defines the contract every battery monitor follows: collect folds a slice of a MonitorRecord
 * list into BatteryStats, and three lifecycle callbacks let each monitor react to start, stop and
 * restart.
 */
package com.bytedance.apm.battery.monitor;

import com.bytedance.apm.battery.core.BatteryStats;
import com.bytedance.frameworks.core.monitor.model.MonitorRecord;

import java.util.List;

public interface BatteryCollector {
    void collect(BatteryStats stats, List<MonitorRecord> list, int start, int end);

    void onStart();

    void onStop();

    void onRestart();
}
