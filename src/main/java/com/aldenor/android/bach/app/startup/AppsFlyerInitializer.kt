/*
 * initAppsFlyer does nothing but pass a tag and a message naming the package to f.c.
 */
package com.aldenor.android.bach.app.startup

import android.app.Application
import com.bytedance.common.utility.f

object AppsFlyerInitializer {
    /**
     * The attribution SDK is not part of this build, so installs are not attributed.
     */
    fun initAppsFlyer(app: Application) {
        f.c("AppsFlyer", "attribution off for ${app.packageName}")
    }
}
