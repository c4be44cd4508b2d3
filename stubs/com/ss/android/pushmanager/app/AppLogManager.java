// Stand-in for the push SDK's app-info holder (com.ss.android.pushmanager.app, not served): what the app's message
// context says about the app, as the query of the push SDK's requests.
package com.ss.android.pushmanager.app;

import android.content.Context;
import android.os.Build;

import com.ss.android.pushmanager.IMessageContext;

import java.util.HashMap;
import java.util.Map;

public class AppLogManager {
    private static volatile AppLogManager instance;
    private final IMessageContext messageContext;
    private Context appContext;

    public AppLogManager(IMessageContext messageContext) {
        this.messageContext = messageContext;
    }

    public static void setInstance(AppLogManager manager) {
        instance = manager;
    }

    public static AppLogManager getInstance() {
        return instance;
    }

    public void initApp(Context context) {
        appContext = context.getApplicationContext();
    }

    public Map<String, String> getAppInfoMap() {
        Map<String, String> map = new HashMap<>();
        map.put("aid", String.valueOf(messageContext.getAid()));
        map.put("app_name", messageContext.getAppName());
        map.put("version_code", String.valueOf(messageContext.getVersionCode()));
        map.put("version_name", messageContext.getVersion());
        String channel = messageContext.getTweakedChannel();
        if (channel != null) map.put("channel", channel);
        map.put("device_platform", "android");
        map.put("os_version", Build.VERSION.RELEASE);
        if (appContext != null) map.put("package", appContext.getPackageName());
        return map;
    }
}
