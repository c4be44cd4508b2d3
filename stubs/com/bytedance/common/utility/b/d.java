// Stand-in for the vendor utility's minified background task (com.bytedance.common.utility.b.d, not served):
// a Runnable that a() runs on a new thread.
package com.bytedance.common.utility.b;

public abstract class d implements Runnable {
    public void a() {
        new Thread(this, "utility-task").start();
    }
}
