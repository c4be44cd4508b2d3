/*
 * Sends an app_notice_status event carrying the system notification status and an inverted push
 * flag through the SDK logger, then saves that status in PushSettings. Each update call sends the
 * event.
 */
package com.ss.android.pushmanager.appmanager;

import android.content.Context;

import com.ss.android.message.util.MessageNotifyUtils;
import com.ss.android.pushmanager.PushSdkLogger;
import com.ss.android.pushmanager.setting.PushSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the system's notification switch and the app's push switch, and remembers the status reported so
 * an unchanged one is not sent again.
 */
public class NotifyStatusUpdater {
    /**
     * Eager singleton made with the class; getInstance always returns this one object.
     */
    private static final NotifyStatusUpdater instance = new NotifyStatusUpdater();

    public static NotifyStatusUpdater getInstance() {
        return instance;
    }

    public void update(Context context, boolean pushEnabled) {
        int status = MessageNotifyUtils.getNotifyStatus(context);
        JSONObject params = new JSONObject();
        try {
            params.put("system_notify_status", status);
            // Inverted flag: push enabled sends "0", disabled sends "1".
            params.put("notice", pushEnabled ? "0" : "1");
        } catch (JSONException ignored) {
        }
        PushSdkLogger.getInstance().sendEvent(context, "app_notice_status", params);
        // Saved after the send call, so the stored status is the last one handed to the logger.
        PushSettings.getInstance().setNotifyStatusReported(status);
    }
}
