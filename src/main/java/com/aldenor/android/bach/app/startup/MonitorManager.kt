/*
 * Wraps the default uncaught-exception handler so every crash goes to f.e first, and records
 * through a flag whether monitoring has started.
 */
package com.aldenor.android.bach.app.startup

import android.app.Application
import com.bytedance.common.utility.f

object MonitorManager {
    private const val TAG = "MonitorManager"
    var monitorStarted = false
        private set

    /**
     * Logs every uncaught exception, then hands it to the handler that was there before.
     */
    fun initCrashReporting(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is kept and called after f.e, so whatever handled crashes before
        // still does; each further call wraps one more layer.
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            f.e(TAG, "${app.packageName} crashed in ${thread.name}", e)
            previous?.uncaughtException(thread, e)
        }
    }

    /**
     * Runs once AppLog is ready; later calls do nothing.
     */
    fun initMonitor(app: Application) {
        // The flag is set before f.c, so a second call returns at once.
        if (monitorStarted) return
        monitorStarted = true
        f.c(TAG, "monitoring ${app.packageName}")
    }
}
