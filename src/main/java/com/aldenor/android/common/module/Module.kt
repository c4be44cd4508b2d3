/*
 * Base module; ModuleSingle calls attach with the host on each subscription.
 */
package com.aldenor.android.common.module

interface Module {
    fun attach(context: ModuleContext)
}
