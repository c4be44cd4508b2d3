/*
 * Supplies app, device and user identity strings, plus extra key-value pairs.
 */
package com.bytedance.react.api;

import java.util.HashMap;

public interface AppInfoGetter {
    String getAppId();
    String getAppVersion();
    String getVersionCode();
    String getChannel();
    String getDeviceId();
    String getUserId();
    String getAppName();
    HashMap<String,String> getExtras();
}
