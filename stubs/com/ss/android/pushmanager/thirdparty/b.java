// Stand-in for the vendor's third-party push channel registry `thirdparty.b` (com.ss.android.pushmanager.thirdparty, not served): keeps the channel adapters by push type.
package com.ss.android.pushmanager.thirdparty;

import java.util.HashMap;
import java.util.Map;

public class b {
    private static final b INSTANCE = new b();
    private final Map<Integer, Object> channels = new HashMap<>();

    public static b a() {
        return INSTANCE;
    }

    public void a(int pushType, Object adapter) {
        channels.put(pushType, adapter);
    }
}
