package com.aldenor.android.common.module

import android.app.Application

/**
 * Holds a module name and the application it runs in.
 */
class ModuleContext(private val moduleName: String, private val app: Application) {
    init {
        // Creating a context registers it as the current module host
        ModuleManager.setHost(this)
    }
}
