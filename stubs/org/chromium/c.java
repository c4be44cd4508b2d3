// Stand-in for Cronet's second dependency holder (org.chromium, not served; minified c): keeps the adapter.
package org.chromium;

public class c {
    private static final c INSTANCE = new c();
    private com.bytedance.ttnet.a.a adapter;

    public static c a() {
        return INSTANCE;
    }

    public void a(com.bytedance.ttnet.a.a adapter) {
        this.adapter = adapter;
    }
}
