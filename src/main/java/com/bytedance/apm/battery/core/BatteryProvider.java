/*
 * Holds one process-wide context for the battery code. init keeps the application context, and
 * getContext stays null until init runs, which is what BatteryTracker.isEnabled tests.
 */
package com.bytedance.apm.battery.core;

import android.content.Context;

/**
 * The context the battery monitors read the system through; set when the battery monitoring starts.
 */
public class BatteryProvider {
    private static final BatteryProvider instance = new BatteryProvider();
    private volatile Context context;

    public static BatteryProvider getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
