/*
 * Holds four long values, each set whole by its setter rather than added to, and all zero until
 * set.
 */
package com.bytedance.apm.battery.core;

/**
 * One window's battery figures, split between foreground and background: wake-lock time (ms) and
 * traffic (bytes).
 */
public class BatteryStats {
    /**
     * Zero by default, so a window with no foreground wake lock reads 0 ms.
     */
    private long frontPower;
    private long backgroundPower;
    private long frontTraffic;
    private long backgroundTraffic;

    public void setFrontPower(long frontPower) {
        this.frontPower = frontPower;
    }

    public void setBackgroundPower(long backgroundPower) {
        this.backgroundPower = backgroundPower;
    }

    public void setFrontTraffic(long frontTraffic) {
        this.frontTraffic = frontTraffic;
    }

    public void setBackgroundTraffic(long backgroundTraffic) {
        this.backgroundTraffic = backgroundTraffic;
    }
}
