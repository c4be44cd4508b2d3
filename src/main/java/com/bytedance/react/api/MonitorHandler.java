/*
 * Reports monitoring logs: common logs by type, and duration logs with non-null data plus an extra
 * object.
 */
package com.bytedance.react.api;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * 监控SDK上报处理器
 */
public interface MonitorHandler {

    void monitorCommonLog(String logTypeStr,JSONObject data);

    void monitorDuration(@NonNull String logType, @NonNull JSONObject data, JSONObject extra);
}
