/*
 * Reads FLAG_DEBUGGABLE from the host's application info; until c.a supplies a config, debug mode
 * is always off.
 */
package com.bytedance.sdk.account.debug;

import android.content.pm.ApplicationInfo;

import com.ss.android.a.c;

/** Debug mode is the host app's debuggable flag. */
public class DebugConfig {
    public static boolean isDebug() {
        return c.config != null
                && (c.config.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
