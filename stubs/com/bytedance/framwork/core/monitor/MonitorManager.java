// Stand-in for the vendor's performance monitor SDK (not served): keeps the listeners; nothing is uploaded.
package com.bytedance.framwork.core.monitor;

import java.util.concurrent.CopyOnWriteArrayList;

public class MonitorManager {
    private static final CopyOnWriteArrayList<MonitorListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(MonitorListener listener) {
        listeners.addIfAbsent(listener);
    }
}
