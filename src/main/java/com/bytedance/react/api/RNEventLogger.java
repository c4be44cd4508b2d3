/*
 * Records a named event with JSON parameters and an encryption flag.
 */
package com.bytedance.react.api;

import org.json.JSONObject;

public interface RNEventLogger {
    void onEventV3(String eventName, JSONObject params,boolean isEncrypt);
}
