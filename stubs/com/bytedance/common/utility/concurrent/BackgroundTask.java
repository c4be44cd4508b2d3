// Stand-in for the vendor's background task (com.bytedance.common.utility.concurrent, not served): start() runs it on
// a thread of its own.
package com.bytedance.common.utility.concurrent;

public abstract class BackgroundTask implements Runnable {
    public void start() {
        Thread thread = new Thread(this, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }
}
