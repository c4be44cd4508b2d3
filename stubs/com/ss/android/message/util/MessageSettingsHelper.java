// Stand-in for the push SDK's settings helper (com.ss.android.message.util, not served): opens the push settings.
package com.ss.android.message.util;

import android.content.Context;

import com.ss.android.pushmanager.setting.PushSettings;

public class MessageSettingsHelper {
    public static void init(Context context) {
        PushSettings.init(context);
    }
}
