// Stand-in for the push SDK's settings (com.ss.android.pushmanager.setting, not served): kept in the app's shared
// preferences "push_sdk_settings".
package com.ss.android.pushmanager.setting;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Map;

public class PushSettings {
    private static final PushSettings instance = new PushSettings();
    private volatile SharedPreferences prefs;

    public static void init(Context context) {
        if (instance.prefs == null) {
            instance.prefs = context.getApplicationContext().getSharedPreferences("push_sdk_settings", Context.MODE_PRIVATE);
        }
    }

    public static PushSettings getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        if (prefs == null) throw new IllegalStateException("PushSettings.init was not called");
        return prefs;
    }

    public boolean isPushEnabled() {
        return prefs().getBoolean("push_enabled", true);
    }

    public boolean isChannelUpdateDisabled() {
        return prefs().getBoolean("channel_update_disabled", false);
    }

    public boolean isNotifyStatusReported() {
        return prefs().getBoolean("notify_status_reported", false);
    }

    public int getLastNotifyStatus() {
        return prefs().getInt("last_notify_status", -1);
    }

    public void setNotifyStatusReported(int status) {
        prefs().edit().putBoolean("notify_status_reported", true).putInt("last_notify_status", status).apply();
    }

    public void saveSsids(Map<String, String> ssids) {
        prefs().edit().putString("ssids", new JSONObject(ssids).toString()).apply();
    }

    public String getSsids() {
        return prefs().getString("ssids", "");
    }

    public long getLastUpdateSenderTime() {
        return prefs().getLong("last_update_sender_time", 0);
    }

    public void setLastUpdateSenderTime(long time) {
        prefs().edit().putLong("last_update_sender_time", time).apply();
    }

    /** Seconds between sender updates. */
    public long getUpdateSenderInterval() {
        return prefs().getLong("update_sender_interval", 3600);
    }

    public String getAllowPushList() {
        return prefs().getString("allow_push_list", "");
    }

    public void setAllowPushList(String list) {
        prefs().edit().putString("allow_push_list", list).apply();
    }

    public String getPendingSettings() {
        return prefs().getString("pending_settings", "");
    }

    public void setPendingSettings(String settings) {
        prefs().edit().putString("pending_settings", settings).apply();
    }
}
