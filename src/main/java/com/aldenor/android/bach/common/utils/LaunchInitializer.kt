/*
 * Runs launch-time setup that needs the application object. At present that is only registering
 * the screenshot watcher.
 */
package com.aldenor.android.bach.common.utils

import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.ScreenShotListenManager

/**
 * Launch-time setup run at the end of Application.onCreate, on the main thread: starts watching
 * for screenshots.
 */
object LaunchInitializer {
    fun init() {
        // The application comes from AppContextHolder, not from a parameter.
        ScreenShotListenManager.register(AppContextHolder.getApp())
    }
}
