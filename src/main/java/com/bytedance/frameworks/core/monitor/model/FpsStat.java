/*
 * Accumulates frame-rate samples in public fields: fpsSum over count gives the mean, e.g. 150
 * summed from 3 samples is 50 fps.
 */
package com.bytedance.frameworks.core.monitor.model;

/**
 * Frame-rate samples of one scene, summed since the stat was opened at timestamp (seconds).
 */
public class FpsStat {
    public String type;
    public String scene;
    public int count;
    public float fpsSum;
    public long timestamp;

    public FpsStat(String type, String scene, int count, float fpsSum, long timestamp) {
        this.type = type;
        this.scene = scene;
        this.count = count;
        this.fpsSum = fpsSum;
        this.timestamp = timestamp;
    }
}
