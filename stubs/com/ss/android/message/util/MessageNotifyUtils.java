// Stand-in for the push SDK's notification helpers (com.ss.android.message.util, not served): the system's
// notification switch, whether it changed since the push settings last reported it, and query strings.
package com.ss.android.message.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.NotificationManagerCompat;

import com.ss.android.pushmanager.setting.PushSettings;

import java.util.Map;

public class MessageNotifyUtils {
    /** Whether the phone maker's own notification channel (push type 8) is there; this host has none. */
    public static boolean isDeviceSupported() {
        return false;
    }

    /** 1 when the system lets the app show notifications, else 0. */
    public static int getNotifyStatus(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled() ? 1 : 0;
    }

    public static boolean shouldRefreshChannels(Context context) {
        PushSettings settings = PushSettings.getInstance();
        return !settings.isNotifyStatusReported() || settings.getLastNotifyStatus() != getNotifyStatus(context);
    }

    public static String addUrlParams(String url, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> e : params.entrySet()) builder.appendQueryParameter(e.getKey(), e.getValue());
        return builder.build().toString();
    }
}
