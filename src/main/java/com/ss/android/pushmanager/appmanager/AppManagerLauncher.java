/*
 * Entry point that starts SDK settings initialization on the shared MessageAppManager.
 */
package com.ss.android.pushmanager.appmanager;

import android.content.Context;

public class AppManagerLauncher {
    private static final String TAG = "c";

    public static void initAppManager(Context context) {
        MessageAppManager.getInstance().initSdkSettings(context);
    }
}
