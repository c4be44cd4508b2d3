/*
 * Holds a monitor's record type and a foreground flag that the lifecycle callbacks flip;
 * subclasses read both when they record.
 */
package com.bytedance.apm.battery.monitor;

/**
 * Base of the battery collectors: the record type they keep and whether the app is in front
 * (onStart and onRestart: in front; onStop: in the background).
 */
public abstract class BatteryMonitor implements BatteryCollector {
    protected final String type;
    /**
     * Starts true and is volatile, so a change made in a lifecycle callback is seen by the threads
     * that record samples.
     */
    protected volatile boolean front = true;

    protected BatteryMonitor(String type) {
        this.type = type;
    }

    /** How often the collector samples (ms); 0 when it samples on events only. */
    protected abstract long getSampleDelay();

    @Override
    public void onStart() {
        front = true;
    }

    @Override
    public void onStop() {
        front = false;
    }

    @Override
    public void onRestart() {
        front = true;
    }
}
