/*
 * Gives the vendor interface the application as context, a fixed aid, and the app's channel and
 * version code, each read from the package manager at call time.
 */
package com.aldenor.android.bach.app.startup

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager

/**
 * What the vendor SDKs (AppLog, TTNet) read about the app: the application, the aid 1301, the
 * CHANNEL meta-data and the version code.
 */
class AppInfoProvider(val app: Application) : com.ss.android.common.a_2 {

    override fun getContext(): Context = app

    override fun getAid(): String = "1301"

    /**
     * Empty string when the manifest has no CHANNEL meta-data.
     */
    override fun getChannel(): String =
        app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData?.get("CHANNEL")?.toString() ?: ""

    override fun getVersionCode(): Int = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
}
