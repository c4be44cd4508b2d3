// Stand-in for the vendor's performance monitor SDK (com.bytedance.framwork.core.monitor, not served): a listener flushed by MonitorManager.
package com.bytedance.framwork.core.monitor;

public interface MonitorListener {
    void flush();
}
