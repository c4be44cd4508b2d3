// Stand-in for Cronet's dependency manager (org.chromium, not served; minified d): keeps the app's adapter.
package org.chromium;

public class d {
    private static final d INSTANCE = new d();
    private com.bytedance.ttnet.a.a adapter;

    public static d a() {
        return INSTANCE;
    }

    public void setAdapter(com.bytedance.ttnet.a.a adapter) {
        this.adapter = adapter;
    }

    public com.bytedance.ttnet.a.a getAdapter() {
        return adapter;
    }
}
