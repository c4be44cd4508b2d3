// Stand-in for the vendor's performance monitor SDK (com.bytedance.framwork.core.monitor, not served;
// minified e): a(service, status, metrics, tags) reports one monitored event to the log; nothing is uploaded.
package com.bytedance.framwork.core.monitor;

import android.util.Log;

import org.json.JSONObject;

public class e {
    public static void a(String service, int status, JSONObject metrics, JSONObject tags) {
        Log.d("Monitor", service + " " + status + " " + metrics + " " + tags);
    }
}
