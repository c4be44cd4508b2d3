/*
 * Persists the app's notification flag into the private push_settings preferences.
 */
package com.ss.android.pushmanager.appmanager;

import android.content.Context;

/**
 * Keeps the push settings the app passes in: for now whether the system lets the app show
 * notifications.
 */
public class PushSettingManager {
    private static final PushSettingManager INSTANCE = new PushSettingManager();

    public static PushSettingManager getInstance() {
        return INSTANCE;
    }

    public void setNotificationEnabled(Context context, Boolean enabled) {
        // enabled must be non-null, since it is unboxed for putBoolean; apply queues the disk
        // write and returns at once, while readers in this process see the value immediately.
        context.getSharedPreferences("push_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("notification_enabled", enabled).apply();
    }
}
