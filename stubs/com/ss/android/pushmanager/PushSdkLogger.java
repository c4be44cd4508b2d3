// Stand-in for the push SDK's reporter (com.ss.android.pushmanager, not served): the sender update's address, and its
// reports and events, which go to AppLog.
package com.ss.android.pushmanager;

import android.content.Context;
import android.util.Log;

import com.ss.android.common.applog.AppLog;

import org.json.JSONObject;

public class PushSdkLogger {
    private static final PushSdkLogger instance = new PushSdkLogger();

    public static PushSdkLogger getInstance() {
        return instance;
    }

    public static String getUpdateSenderUrl() {
        return "https://log.example/cloudpush/update_sender/";
    }

    public void reportUpdateSender(boolean success, String url, String headers, String response) {
        Log.d("PushSdkLogger", "update_sender " + (success ? "ok " : "failed ") + url + " " + response);
    }

    public void sendEvent(Context context, String event, JSONObject params) {
        AppLog.a(context, event, params);
    }
}
