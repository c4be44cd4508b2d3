// Stand-in for the vendor's event helper `c.a` (com.ss.android.common, not served): hands an event to AppLog.
package com.ss.android.common.c;

import com.ss.android.common.applog.AppLog;

import org.json.JSONObject;

public class a {
    public static void a(String event, JSONObject params) {
        AppLog.a(null, event, params);
    }
}
