/*
 * Static hook that forwards the context to PushSettings.init and keeps no state of its own.
 */
package com.ss.android.pushmanager.appmanager;

import android.content.Context;

import com.ss.android.pushmanager.setting.PushSettings;

/**
 * Opens the push SDK's settings once the channels are set up.
 */
public class SdkSettingsInitializer {
    public static void init(Context context) {
        PushSettings.init(context);
    }
}
