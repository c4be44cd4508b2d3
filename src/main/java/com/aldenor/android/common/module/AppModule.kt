/*
 * Module that also has a name, reports readiness, preloads, and launches through a navigator.
 */
package com.aldenor.android.common.module

import android.content.Context
import com.aldenor.android.common.router.IntentNavigator

interface AppModule : Module {
    fun getName(): String
    fun isReady(): Boolean
    fun preload()
    fun launch(context: Context, navigator: IntentNavigator)
}
