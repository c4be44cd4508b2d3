// Stand-in for the vendor's EventsSender (com.ss.android.common.util, not served): keeps the debug event-sender and verify settings; sends nothing.
package com.ss.android.common.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.List;

public class EventsSender {
    private static final EventsSender INSTANCE = new EventsSender();
    private String host, verifyUrl, appId, demandId;
    private boolean senderEnabled, verifyEnabled;
    private Context context;

    public static EventsSender inst() {
        return INSTANCE;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setSenderEnable(boolean enable) {
        senderEnabled = enable;
    }

    public void setApplicationContext(Context context) {
        this.context = context;
    }

    public void setVerifyUrl(String url) {
        verifyUrl = url;
    }

    public void setVerifyEnable(boolean enable) {
        verifyEnabled = enable;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setTestVerifyDemandItem(String verifyId, String demandName, List<String> keys, List<String> params, boolean forceFilter, String user) {
        demandId = verifyId;
    }

    public void verify(String event, JSONObject params) {
        if (verifyEnabled) Log.d("EventsSender", "verify " + demandId + " " + event + " " + params);
    }

    public void interceptEvent(String event) {
        if (senderEnabled) Log.d("EventsSender", host + " <- " + event);
    }

    public void interceptDemand(String demand) {
        demandId = demand;
    }
}
