package com.aldenor.android.bach.react

import com.aldenor.android.bach.debug.DebugConfig
import com.aldenor.android.common.DataLogger
import com.aldenor.android.common.kv.KVStorages
import com.bytedance.common.utility.f

/**
 * The app's side of the React pages: the storage the pages share, the debug bundle url, the
 * logger the bridge reports to, and the bundle update check. No bundle ships with the app, so the
 * pages use their web fallback and nothing is downloaded.
 */
object BachReactManager {
    private const val TAG = "BachReactManager"
    private const val KEY_LOCAL_STORAGE = "key_local_storage"
    private const val KEY_DEBUG_URL = "key_debug_url"
    private const val KEY_LAST_CHECK = "key_last_check"

    private val storage by lazy { KVStorages.openStorage("react_setting", 0) }
    private var initialized = false

    /** The logger the bridge plugin writes page events to. */
    var logger: DataLogger? = null
        private set

    /** Readies the React side once; true when pages may open. */
    fun initIfNeeded(): Boolean {
        if (!initialized) {
            initialized = true
            f.c(TAG, "react pages ready, no bundle installed")
        }
        return initialized
    }

    /** Pages fall back to the web when the debug switch says so. */
    fun isDowngrade(): Boolean = DebugConfig.isRnDowngrade

    fun getDebugUrl(): String = storage.get(KEY_DEBUG_URL, "")

    fun setDebugUrl(url: String) = storage.put(KEY_DEBUG_URL, url)

    fun getLocalStorage(): String = storage.get(KEY_LOCAL_STORAGE, "")

    fun setLocalStorage(value: String) = storage.put(KEY_LOCAL_STORAGE, value)

    fun setLog(log: DataLogger?) {
        logger = log
    }

    /** Notes the bundle update check; with no bundle installed there is nothing to fetch. */
    fun checkUpdate2() {
        storage.put(KEY_LAST_CHECK, System.currentTimeMillis())
        f.c(TAG, "checkUpdate: no bundle installed, nothing to download")
    }
}
