/*
 * Gathers debug settings in one object backed by four key-value storages, each opened lazily on
 * first access. Each property or setter maps to one key with a fixed default, so reading a key
 * that was never written returns that default. Flags for player, channel and related types are
 * stored as 1 or 0 integers, and the rest as booleans or strings. The mock API list is rewritten
 * whole on every change.
 */
package com.aldenor.android.bach.debug

import com.aldenor.android.common.kv.KVStorages
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

object DebugConfig {
    /**
     * Returns the object itself, for callers that expect an instance accessor.
     */
    val instance get() = this

    private val appConfig by lazy { KVStorages.openStorage("global_app_config", 0, false) }
    private val guideConfig by lazy { KVStorages.openStorage("global_guide_config", 0, false) }
    private val userModel by lazy { KVStorages.openStorage("account_share_preference", 0, false) }
    private val store by lazy { KVStorages.openStorage("debug_info_setting", 0, false) }

    private const val KEY_DEBUGGABLE = "key_debuggable"
    private const val KEY_USER_ACCOUNT = "user_account_login_uid"
    private const val KEY_IP_REGION = "key_ip_region"
    private const val KEY_OS_REGION = "key_os_region"
    private const val KEY_SIM_REGION = "key_sim_region"
    private const val KEY_LOCALE_COUNTRY = "locale_country"
    private const val KEY_LOG_APP_SERVER_HOST = "log_app_server_host"
    private const val KEY_BASE_HOST = "key_base_host"
    private const val KEY_PLAYER_TYPE = "key_player_type"
    private const val KEY_IS_DARK_THEME = "key_is_darktheme"
    private const val KEY_CHANNEL_TYPE = "key_channel_type"
    private const val KEY_RELATED_TYPE = "key_related_type"
    private const val KEY_DISCOVERY_VIDEO_TRACK = "key_discovery_video_track"
    private const val KEY_DISCOVERY_V2 = "key_discovery_v2"
    private const val KEY_RN_DOWNGRADE = "key_rn_downgrade"
    private const val KEY_DEBUG_HOST_HISTORY = "debug_host_history"

    private const val KEY_MOCK_API_LIST = "key_mock_api_list"
    private const val KEY_MOCK_API_KEY = "key_mock_api_key"

    /**
     * The anonymous TypeToken subclass captures the full ArrayList<String> type, which a plain
     * class literal would lose to erasure.
     */
    val debugHosts: List<String> get() = store.getList(KEY_DEBUG_HOST_HISTORY, object : TypeToken<ArrayList<String>>() {})

    fun setDebugHosts(hosts: List<String>) = store.putList(KEY_DEBUG_HOST_HISTORY, hosts)

    var baseHost: String
        get() = appConfig.get(KEY_BASE_HOST, "")
        set(host) = appConfig.put(KEY_BASE_HOST, host)

    /**
     * One region value is written to all three region keys in appConfig, while the country goes to
     * the separate debug store that localeCountry reads.
     */
    fun setRegion(region: String, country: String) {
        appConfig.put(KEY_IP_REGION, region)
        appConfig.put(KEY_OS_REGION, region)
        appConfig.put(KEY_SIM_REGION, region)
        store.put(KEY_LOCALE_COUNTRY, country)
    }

    val isDebuggable: Boolean
        get() = appConfig.get(KEY_DEBUGGABLE, false)

    fun setDebuggable(debuggable: Boolean) {
        appConfig.put(KEY_DEBUGGABLE, debuggable)
    }

    val logAppServerHost: String get() = store.get(KEY_LOG_APP_SERVER_HOST, "10.1.122.126:10304")

    fun setLogAppServerHost(host: String) {
        store.put(KEY_LOG_APP_SERVER_HOST, host)
    }

    /**
     * Read from the account storage, and 0 when no uid is stored.
     */
    val loginUid: Long
        get() = userModel.get(KEY_USER_ACCOUNT, 0L)

    /**
     * Only the stored value 1 counts as new, so any other integer, including the default 0, reads
     * as false.
     */
    val isNewPlayer: Boolean get() = appConfig.get(KEY_PLAYER_TYPE, 0) == 1

    fun setNewPlayer(newPlayer: Boolean) = appConfig.put(KEY_PLAYER_TYPE, if (newPlayer) 1 else 0)

    var isDarkTheme: Boolean
        get() = appConfig.get(KEY_IS_DARK_THEME, false)
        set(isDarkTheme) = appConfig.put(KEY_IS_DARK_THEME, isDarkTheme)

    /**
     * Unlike isNewPlayer, any positive stored value counts as enabled here.
     */
    val isChannelTypeEnabled: Boolean get() = appConfig.get(KEY_CHANNEL_TYPE, 0) > 0

    fun setChannelType(value: Boolean) = appConfig.put(KEY_CHANNEL_TYPE, if (value) 1 else 0)

    val isRelatedTypeEnabled: Boolean get() = appConfig.get(KEY_RELATED_TYPE, 0) > 0

    fun setRelatedType(value: Boolean) = appConfig.put(KEY_RELATED_TYPE, if (value) 1 else 0)

    val isDiscoveryVideoTrack: Boolean get() = appConfig.get(KEY_DISCOVERY_VIDEO_TRACK, false)

    fun setDiscoveryVideoTrack(value: Boolean) = appConfig.put(KEY_DISCOVERY_VIDEO_TRACK, value)

    /**
     * Defaults to true, unlike the other feature flags in this object.
     */
    val isDiscoveryV2: Boolean get() = appConfig.get(KEY_DISCOVERY_V2, true)

    fun setDiscoveryV2(value: Boolean) = appConfig.put(KEY_DISCOVERY_V2, value)

    val isRnDowngrade: Boolean get() = appConfig.get(KEY_RN_DOWNGRADE, false)

    fun setRnDowngrade(value: Boolean) = appConfig.put(KEY_RN_DOWNGRADE, value)

    /**
     * Writes two guide flags into the guide storage, and nothing in this object reads them back.
     */
    fun enableRelatedAndChangeSong() {
        guideConfig.put("key_relatedpage_show", true)
        guideConfig.put("key_changesong_show", true)
    }

    val localeCountry: String get() = store.get(KEY_LOCALE_COUNTRY, "Default")

    fun getMockApis(): List<String> = store.getStringList(KEY_MOCK_API_LIST)
    fun addMockApi(api: String) {
        // The list is read, copied to a mutable list and written back. For example, adding a to
        // [a, b] leaves [a, b] but still rewrites the list.
        val list = store.getStringList(KEY_MOCK_API_LIST).toMutableList()
        if (!list.contains(api)) {
            list.add(api)
        }
        store.putList(KEY_MOCK_API_LIST, list)
    }

    fun removeMockApi(api: String) {
        val list = store.getStringList(KEY_MOCK_API_LIST).toMutableList()
        // Removes only the first match. An absent api leaves the list unchanged, though it is
        // still written back.
        list.remove(api)
        store.putList(KEY_MOCK_API_LIST, list)
    }

    fun getMockApiKey(): String = store.get(KEY_MOCK_API_KEY, "")

    fun setMockApiKey(key: String) = store.put(KEY_MOCK_API_KEY, key)
}
