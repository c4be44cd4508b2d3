/*
 * Sets up the React SDK once on demand, persists small strings for the pages in one key-value
 * store, and asks the bundle client for updates of the app's channel. Entry points that need the
 * SDK, such as checkUpdate2, go through initIfNeeded first. A single bridge plugin instance is
 * registered with both bridges and also carries the logger that setLog writes and logger reads.
 */
package com.aldenor.android.bach.react

import com.aldenor.android.bach.debug.DebugConfig
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.DataLogger
import com.aldenor.android.common.kv.KVStorages
import com.bytedance.common.utility.f
import com.bytedance.react.BridgeManager
import com.bytedance.react.RNConfigure
import com.bytedance.react.ReactNativeSdk
import com.bytedance.react.api.AppInfoGetter
import com.bytedance.react.api.RNWebViewSettings
import com.bytedance.react.api.ReactNativeOptions
import com.bytedance.react.gecko.GeckoConfig
import com.bytedance.react.gecko.RNGeckoManager
import com.ss.android.common.applog.v
import java.util.HashMap
import java.util.HashSet

/**
 * The app's side of the React pages: sets the SDK up once (its options, the app info the bridge
 * reports, the app's bridge plugin, the bundle client), keeps the storage the pages share, the
 * debug bundle url and the logger the bridge reports to, and checks the bundle channel for
 * updates.
 */
object BachReactManager {
    private const val TAG = "BachReactManager"
    private const val KEY_LOCAL_STORAGE = "key_local_storage"
    private const val KEY_DEBUG_URL = "key_debug_url"
    private const val KEY_LAST_CHECK = "key_last_check"

    /** The channel the app's pages (ReactPage) come from. */
    const val CHANNEL = "TTChopin"

    /**
     * This is a getter, so the store is opened on each access rather than held.
     */
    private val storage get() = KVStorages.openStorage("react_setting", 0)
    private val bridgePlugin = BachBridgePlugin()

    /** The logger the bridge plugin writes page events to. */
    val logger: DataLogger?
        get() = bridgePlugin.log

    /** Readies the React side once; true when pages may open. */
    @Synchronized
    fun initIfNeeded(): Boolean {
        // Once the SDK reports itself initialised, later calls return at once; @Synchronized keeps
        // two threads from running the set-up together.
        if (ReactNativeSdk.isInited()) {
            return true
        }
        // Any exception during set-up is logged and turned into false, so callers can skip their
        // React work.
        return try {
            val app = AppContextHolder.getApplication()
            ReactNativeSdk.init(app, RNConfigure.newBuilder()
                    .reactNativeOptions(ReactNativeOptions.newBuilder().scheme("sslocal").build())
                    .appInfoGetter(AppInfo)
                    .webViewSettings(SafeHosts)
                    .build())
            // The same plugin instance serves both the JS and the React Native bridge, so a logger
            // set on it applies to both.
            BridgeManager.getInstance().registerJSBridgePlugin(bridgePlugin)
            BridgeManager.getInstance().registerRNBridgePlugin(bridgePlugin)
            RNGeckoManager.getInstance().init(app, GeckoConfig.Builder()
                    .accessKey(AppContextHolder.getAppId())
                    .appVersion(AppContextHolder.getVersionName().ifEmpty { AppContextHolder.getVersionCode().toString() })
                    .deviceId(AppInfo.getDeviceId().ifEmpty { "0" })
                    .channels(hashSetOf(CHANNEL))
                    .build())
            f.c(TAG, "react pages ready")
            true
        } catch (e: Exception) {
            f.d(TAG, "react set-up failed", e)
            false
        }
    }

    /** Pages fall back to the web when the debug switch says so. */
    fun isDowngrade(): Boolean = DebugConfig.isRnDowngrade

    fun getDebugUrl(): String = storage.get(KEY_DEBUG_URL, "")

    fun setDebugUrl(url: String) = storage.put(KEY_DEBUG_URL, url)

    fun getLocalStorage(): String = storage.get(KEY_LOCAL_STORAGE, "")

    fun setLocalStorage(value: String) = storage.put(KEY_LOCAL_STORAGE, value)

    fun setLog(log: DataLogger?) {
        bridgePlugin.log = log
    }

    /** Asks the bundle client for the app's channel; the time of the last check is kept. */
    fun checkUpdate2() {
        // Without an initialised SDK there is nothing to ask, so the check is dropped.
        if (!initIfNeeded()) {
            return
        }
        try {
            RNGeckoManager.getInstance().checkUpdate(HashSet(listOf(CHANNEL)))
            // The time is stored only when checkUpdate returned without throwing.
            storage.put(KEY_LAST_CHECK, System.currentTimeMillis())
        } catch (e: IllegalStateException) {
            f.d(TAG, "bundle check not possible", e)
        }
    }

    /** The hosts of the app's own web pages (ReactPage's fallbacks): their pages may call every bridge method. */
    private object SafeHosts : RNWebViewSettings {
        override fun getSafeDomainHostList(): List<String> = listOf("static-fallback.example", "dev-fallback.example")
    }

    /** What the bridge's appInfo reports: the app's ids, version and the device. */
    private object AppInfo : AppInfoGetter {
        /**
         * A new map is filled on each call, so the ids below are read fresh every time; a missing
         * key yields an empty string.
         */
        private fun commonParams(): Map<String, String> = HashMap<String, String>().also { v.a(it, false) }

        override fun getAppId(): String = AppContextHolder.getAppId()

        override fun getAppVersion(): String = AppContextHolder.getVersionName()

        override fun getVersionCode(): String = AppContextHolder.getVersionCode().toString()

        override fun getChannel(): String = AppContextHolder.getChannel()

        override fun getDeviceId(): String = commonParams()["device_id"] ?: ""

        override fun getUserId(): String = commonParams()["user_id"] ?: ""

        override fun getAppName(): String = AppContextHolder.getAppName()

        /**
         * Extras are always a new empty map.
         */
        override fun getExtras(): HashMap<String, String> = HashMap()
    }
}
