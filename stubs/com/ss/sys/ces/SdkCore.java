// Stand-in for the vendor's security SDK core (com.ss.sys.ces, not served): holds the ids and settings the app gives the SDK; no native code, no network.
package com.ss.sys.ces;

import android.content.Context;

import com.ss.sys.ces.sink.SinkApi;

import java.util.HashMap;
import java.util.Map;

public class SdkCore {
    public static String deviceId = "", installId = "";
    public static long appId;

    public static SinkApi createSink(Context context, long id) {
        appId = id;
        return new SinkApi() {
            private final Map<String, String> values = new HashMap<>();
            private int limit;
            private String token;
            private boolean enabled;

            @Override
            public void setLimit(int limit) {
                this.limit = limit;
            }

            @Override
            public void setToken(String token) {
                this.token = token;
            }

            @Override
            public void putValue(String tag, String value) {
                values.put(tag, value);
            }

            @Override
            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }
        };
    }
}
