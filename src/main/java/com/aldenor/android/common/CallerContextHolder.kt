/*
 * Both members read the application from AppContextHolder on every call; isPermitted is true
 * exactly when the FLAG_DEBUGGABLE bit is set in its applicationInfo flags.
 */
package com.aldenor.android.common

import android.content.pm.ApplicationInfo

/** The app's context as the pages call it: its strings, and whether it runs as a debuggable build. */
object CallerContextHolder {
    fun getString(res: Int): String = AppContextHolder.getApp().getString(res)

    /** A debuggable build may share a group whose link is empty; a release build refuses it. */
    fun isPermitted(): Boolean = (AppContextHolder.getApp().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
