/*
 * Pairs acquire and release calls per tag in a map of start times and turns each completed pair
 * into a MonitorRecord. computeFrontBackValues later sums those records by foreground state.
 */
package com.bytedance.apm.battery.monitor;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.bytedance.apm.battery.core.BatteryTracker;
import com.bytedance.frameworks.core.monitor.model.MonitorRecord;

import java.util.HashMap;
import java.util.List;

/**
 * Times wake locks: an acquire starts a tag's clock, its release records the time held under the
 * monitor's type, in front or in the background as the app was at the release.
 */
public abstract class WakeLockMonitor extends BatteryMonitor {
    private final HashMap<String, Long> acquired = new HashMap<>();

    protected WakeLockMonitor(String type) {
        super(type);
    }

    protected synchronized void onAcquire(String tag) {
        // A second acquire of a tag that is still held keeps the first start time, so nested
        // acquires count from the outermost one.
        if (!acquired.containsKey(tag)) {
            acquired.put(tag, System.currentTimeMillis());
        }
    }

    protected synchronized void onRelease(String tag) {
        Long start = acquired.remove(tag);
        // A release with no matching acquire records nothing, and with tracking off the start time
        // is still dropped. For example, an acquire at 1000 ms and a release at 4500 ms record
        // 3500.
        if (start != null && BatteryTracker.isEnabled()) {
            long now = System.currentTimeMillis();
            BatteryTracker.addRecord(new MonitorRecord(front, now, type, now - start));
        }
    }

    /** Sums the held times of this type's records in [start, end): first in front, second in the background. */
    protected Pair<Long, Long> computeFrontBackValues(List<MonitorRecord> list, int start, int end) {
        // These locals hide the front field; each record's own flag decides which side its time
        // goes to.
        long front = 0, background = 0;
        for (int i = start; i < end; i++) {
            MonitorRecord r = list.get(i);
            if (TextUtils.equals(type, r.type) && r.getAccumulated() > 0) {
                if (r.isFront()) {
                    front += r.getAccumulated();
                } else {
                    background += r.getAccumulated();
                }
            }
        }
        return new Pair<>(front, background);
    }

    @Override
    protected long getSampleDelay() {
        return 0;
    }
}
