/*
 * Tracks wake locks taken through the service named by getServiceName. onInvoke receives
 * intercepted calls and maps acquireWakeLock and releaseWakeLock to the inherited onAcquire and
 * onRelease bookkeeping. collect later splits the resulting records into foreground and background
 * power through the inherited computeFrontBackValues.
 */
package com.bytedance.apm.battery.monitor;

import android.support.v4.util.Pair;

import com.bytedance.apm.battery.hook.InvocationListener;
import com.bytedance.apm.battery.core.BatteryStats;
import com.bytedance.frameworks.core.monitor.model.MonitorRecord;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 对于电源锁的监控，继承WakeLockMonitor；
 *
 */

public class PowerMonitor extends WakeLockMonitor implements InvocationListener{

    public PowerMonitor() {
        super("power");
    }

    @Override
    public void collect(BatteryStats stats, List<MonitorRecord> list, int start, int end) {

        // The pair's first value becomes foreground power and its second becomes background power.
        Pair<Long, Long> value = computeFrontBackValues(list, start, end);
        stats.setFrontPower(value.first);
        stats.setBackgroundPower(value.second);
    }

    //来自于InvocationListener
    @Override
    public void onInvoke(Object object, Method method, Object[] args) {
        // Any failure in the bookkeeping is swallowed here, so it never escapes onInvoke.
        try {
            // Only these two method names are counted; every other intercepted call is ignored.
            if ("acquireWakeLock".equals(method.getName())) {
                onAcquire("");
            } else if ("releaseWakeLock".equals(method.getName())) {
                onRelease("");
            }
        } catch (Exception e) {

        }

    }

//    需要监控的服务名
    @Override
    public String getServiceName() {
        return "android.os.IPowerManager";
    }
}
