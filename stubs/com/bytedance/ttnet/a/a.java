// Stand-in for Cronet's host dependency base (com.bytedance.ttnet, not served; minified a.a): what Cronet
// asks the app for (ids, versions, monitor events). No Cronet runs here; org.chromium keeps the adapter.
package com.bytedance.ttnet.a;

public abstract class a {
    public abstract void sendAppMonitorEvent(String logContent, String logType);

    public abstract boolean loggerDebug();

    public abstract String getIId();

    public abstract String getDeviceId();

    public abstract String getUserId();

    public abstract String getAppId();

    public abstract String getAppName();

    public abstract String getChannel();

    public abstract String getVersionCode();

    public abstract String getVersionName();

    public abstract String getUpdateVersionCode();

    public abstract String getManifestVersionCode();

    public abstract String getUUID();

    public abstract String getOpenUdid();

    public abstract String getAbClient();

    public abstract String getAbFeature();

    public abstract String getAbFlag();

    public abstract String getAbVersion();
}
