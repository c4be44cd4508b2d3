/*
 * Hands out key-value stores backed by the app's SharedPreferences; the shared private global
 * store is only created on the first getGlobal call.
 */
package com.aldenor.android.common.kv

import android.content.Context
import com.aldenor.android.common.AppContextHolder

object KVStorages {
    private val globalStorage by lazy { openStorage("global_app_config", Context.MODE_PRIVATE) }

    fun getGlobal() = globalStorage

    fun openStorage(name: String, mode: Int, keepAlive: Boolean = false): Storage {
        val sp = AppContextHolder.getApp().getSharedPreferences(name, mode)
        return SharedPrefsStorage(sp)
    }
}
