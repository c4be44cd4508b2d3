/*
 * Forwards the provider and listener to AppLog.init unchanged; it keeps no state and adds no
 * checks.
 */
package com.aldenor.android.bach.app.startup

import com.ss.android.common.applog.AppLog

object AppLogManager {
    /**
     * Starts AppLog for the app; the listener hears from it once the device is registered.
     */
    fun init(provider: AppInfoProvider, listener: AppLog.e) {
        AppLog.init(provider, listener)
    }
}
