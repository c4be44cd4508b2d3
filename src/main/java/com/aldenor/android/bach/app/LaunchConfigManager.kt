/*
 * Loads launch-time configuration from the app API and copies it into GlobalConfig, and separately
 * decides when to show an available app update. loadConfig and the overrides e, g and b all lead
 * to fetchConfig, and three shared flags gate that call. loadConfig must set configReady before a
 * callback can start the fetch, and configLoadStarted keeps later calls from starting another.
 * Results arrive on the limit scheduler in LaunchSuccessHandler or LaunchFailureHandler, which
 * settle the shared configRequest. A key-value store keeps the last loaded config version, the
 * first-launch immersion flag, and per-version update prompt counters and times.
 */
package com.aldenor.android.bach.app

import android.text.TextUtils
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.app.config.PlayerType
import com.aldenor.android.bach.app.net.AppApi
import com.aldenor.android.bach.app.net.LaunchResponse
import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.datalog.datalogevents.LaunchDetailEvent
import com.aldenor.android.bach.common.repository.FeedRepository
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.kv.KVStorages
import com.aldenor.android.common.kv.Storage
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.entities.CheckVersionInfo
import com.aldenor.android.entities.CheckVersionResponse
import com.bytedance.article.common.a.h.b
import com.bytedance.common.utility.f
import com.ss.android.common.applog.AppLog
import com.ss.android.common.applog.x
import com.ss.android.common.c.a
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object LaunchConfigManager : BaseRepository(), AppLog.e {
    private val service: AppApi by lazy {
        ApiFactory.create(AppApi::class.java)
    }
    private val feedRepository: FeedRepository by lazy {
        FeedRepository()
    }
    /**
     * Shared store for every value this object persists; a key that was never written reads as the
     * default passed to each get.
     */
    private val kvStorage: Storage by lazy {
        KVStorages.openStorage("app_kv_repo", 0, false)
    }
    /**
     * The same request is returned by every loadConfig call and settled by the launch handlers, so
     * every caller observes the same outcome.
     */
    private val configRequest: Request<Boolean> by lazy {
        Request<Boolean>()
    }
    /**
     * True when x.c() returns a non-empty string; it is recomputed in loadConfig and in g.
     */
    var hasValidChannel: Boolean = false
    /**
     * Set before the launch request is subscribed; once it is true, neither loadConfig nor
     * notifyStartJob starts another fetch.
     */
    var configLoadStarted: Boolean = false
    /**
     * Set by loadConfig; until then notifyStartJob does nothing, so callbacks that arrive earlier
     * cannot start the fetch on their own.
     */
    var configReady: Boolean = false
    private var immersionChecked: Boolean = false

    /**
     * The check runs once per process, and later calls return early. A flag that was never written
     * reads as true, so a fresh install prefetches feed tracks.
     */
    fun showFirstLaunchImmersion() {
        if (!immersionChecked) {
            immersionChecked = true
            val firstLaunch = kvStorage.get("FIRST_LAUNCH_IMMERSION", true)
            if (firstLaunch) {
                feedRepository.fetchFeedTracks(true, "11")
            }
        }
    }

    fun setFirstLaunchImmersion(show: Boolean) {
        kvStorage.put("FIRST_LAUNCH_IMMERSION", show)
    }

    fun getFirstLaunchImmersion(): Boolean {
        return kvStorage.get("FIRST_LAUNCH_IMMERSION", true)
    }

    /**
     * load config from an API of API service if necessary
     */
    fun loadConfig(): Request<Boolean> {
        // Example: a stored 120 with current version code 120 posts hasValidChannel at once, so
        // callers are not blocked on the network. On a fresh install the stored 0 is lower, so the
        // request waits for the fetch result. The request can receive a second success later, when
        // the fetch completes.
        var lastLoadedVersion = kvStorage.get(KEY_LAST_LOAD_CONFIG_VERSION, 0)
        hasValidChannel = x.c() != ""
        if (lastLoadedVersion >= AppContextHolder.getVersionCode()) {
            configRequest.postSuccess(hasValidChannel)
        }

        configReady = true
        f.b("Launch", "#loadConfig $hasValidChannel, $configReady, $configLoadStarted")
        // Without a valid channel the fetch waits until e, g or b reaches notifyStartJob.
        if (hasValidChannel && !configLoadStarted) {
            fetchConfig()
        }
        return configRequest
    }

    private fun fetchConfig(): Disposable {
        // The version is stored before any response arrives, so the next launch treats this
        // version as loaded even if the request fails.
        kvStorage.put(KEY_LAST_LOAD_CONFIG_VERSION, AppContextHolder.getVersionCode())
        configLoadStarted = true
        return service.launch().observeOn(ThreadPools.limitScheduler).subscribe(
            LaunchSuccessHandler,
            LaunchFailureHandler
        )
    }

    /**
     * Ignores value and takes the same path as g.
     */
    override fun e(value: Boolean) {
        g()
    }

    /**
     * Unlike loadConfig, this does not check hasValidChannel; it fetches whenever loadConfig has
     * already run and no fetch has started.
     */
    private fun notifyStartJob() {
        if (configLoadStarted) return
        f.b("Launch", "#notifyStartJob $hasValidChannel, $configReady, $configLoadStarted")
        if (configReady) {
            fetchConfig()
        }
    }

    override fun g() {
        hasValidChannel = x.c() != ""
        notifyStartJob()
    }

    /**
     * The received config is passed to f.c with modelName, and the rest of the work is left to g.
     */
    override fun b(config: JSONObject?) {
        f.c(modelName, "config_info:$config")
        g()
    }

    /**
     * Update decisions reach listeners through the EventBus post made by CheckVersionHandler.
     */
    fun checkVersion2(): Request<CheckVersionInfo> {
        val response = service.checkVersion()
        val request = Request<CheckVersionInfo>()
        response.let {
            it.observeOn(ThreadPools.limitScheduler).subscribe(CheckVersionHandler)
        }
        return request
    }

    fun incrementCloseCounter(releaseVersionCode: String) {
        // An empty code maps to 0, and a non-numeric string makes toInt throw
        // NumberFormatException. Example: "130" gives the key "130_KEY_CLOSE_COUNTER", the same
        // key CheckVersionHandler reads.
        var releaseCode: Int = if (releaseVersionCode != "") releaseVersionCode.toInt() else 0
        var key = "${releaseCode}$KEY_CLOSE_COUNTER"
        // 获取 counter 及+1
        var counter = kvStorage.get(key,0)
        counter = counter + 1
        kvStorage.put(key,counter)
    }

    /**
     * Copies each profile section of the response into GlobalConfig in order. Any exception skips
     * the rest of the sections, keeps whatever was already applied, resets the player type and
     * still posts success.
     */
    private object LaunchSuccessHandler : Consumer<LaunchResponse> {
        override fun accept(response: LaunchResponse) {
            try {
                val info = LaunchDetailEvent()
                response.user_profile.let {
                    info.country = it.locality.region.name
                    info.country_iso = it.locality.region.iso_code
                    info.subdivisions = it.locality.province.name
                    info.subdivisions_iso = it.locality.province.iso_code
                    info.city = it.locality.city.name
                    a.a(info.event_name, info.toJsonObject())
                    // An empty value leaves the boosted setting unchanged; otherwise only the
                    // exact string "yes" enables it.
                    it.is_boosted.let { boostStr ->
                        if (!TextUtils.isEmpty(boostStr)) {
                            GlobalConfig.setTasteBuilderBoosted(boostStr == "yes")
                        }
                    }
                    // Debuggable builds keep their existing region and permissions.
                    if (!GlobalConfig.isDebuggable) {
                        GlobalConfig.setIpRegion(info.country_iso)
                        GlobalConfig.setAppPermissions(it.permissions)
                    }
                    GlobalConfig.showReadIcon = it.msg_unread > 0
                }

                response.ab_profile.let {
                    GlobalConfig.setAbVersion(it.version_name)
                    f.c(modelName, it.parameters)
                    // parameters is a JSON object whose entries are themselves JSON strings with a
                    // "value" field. A missing entry parses as "{}", so the default passed to
                    // optInt applies.
                    if (it.parameters != "") {
                        val json = JSONObject(it.parameters)
                        val playerTypeJStr = json.optString("player_type", "{}")
                        GlobalConfig.setPlayerType(
                            JSONObject(playerTypeJStr).optInt(
                                "value",
                                PlayerType.Immersion.ordinal
                            )
                        )

                        val darkTypeJStr = json.optString("dark_type", "{}")
                        GlobalConfig.clearFlagPlaceholder(JSONObject(darkTypeJStr).optInt("value", 1) == 1)

                        val channelTypeJStr = json.optString("channel_enable", "{}")
                        GlobalConfig.setChannelType(JSONObject(channelTypeJStr).optInt("value", 0))

                        val channelTypeJStr2 = json.optString("channel_enable2", "{}")
                        // Any positive value here overrides channel_enable and forces channel type
                        // 1. For example, channel_enable 0 with channel_enable2 2 yields 1.
                        if (JSONObject(channelTypeJStr2).optInt("value", 0) > 0) {
                            GlobalConfig.setChannelType(1)
                        }

                        val relatedTypeJStr = json.optString("related_enable", "{}")
                        val relatedTypeJson = JSONObject(relatedTypeJStr)

                        val searchAbTestJStr = json.optString("search_ab_test", "{}")
                        applySearchAbTest(JSONObject(searchAbTestJStr))

                        val launchImmersionJStr = json.optString("launch_immersion", "{}")
                        val launchImmersionJson = JSONObject(launchImmersionJStr)
                        val showLaunchImmersion = launchImmersionJson.optInt("value", 0)
                        GlobalConfig.setLaunchImmersion(showLaunchImmersion == 1)

                        val navigateDiscoveryJStr = json.optString("navigate_discovery", "{}")
                        val navigateDiscoveryJson = JSONObject(navigateDiscoveryJStr)
                        val showNavigateDiscovery = navigateDiscoveryJson.optInt("value", 1)
                        GlobalConfig.setNavigateDiscovery(showNavigateDiscovery == 1)

                        // Applied only when the key is present, so an absent entry keeps the
                        // previous setting instead of resetting it to false.
                        if (json.has("launch_taste_builder")) {
                            val launchTasteBuilderJStr = json.optString("launch_taste_builder", "{}")
                            val launchTasteBuilderJson = JSONObject(launchTasteBuilderJStr)
                            val showFullscreenTasteBuilder = launchTasteBuilderJson.optInt("value", 0)
                            GlobalConfig.setLaunchTasteBuilder(showFullscreenTasteBuilder == 1)
                        }

                        val downloadPermissionJStr = json.optString("download_permission", "{}")
                        val downloadPermissionJson = JSONObject(downloadPermissionJStr)
                        val downloadPermission = downloadPermissionJson.optInt("value", 1)
                        GlobalConfig.setDownloadPermission(downloadPermission == 1)

                        val discoveryV2JStr = json.optString("discovery2_enable", "{}")
                        val discoveryV2Json = JSONObject(discoveryV2JStr)
                        val discoveryV2 = discoveryV2Json.optInt("value", 0)
                        GlobalConfig.setDiscoveryV2(discoveryV2 == 1)

                        val discoveryVideoJStr = json.optString("discovery2_track_video", "{}")
                        val discoveryVideoJson = JSONObject(discoveryVideoJStr)
                        val discoveryVideoTrack = discoveryVideoJson.optInt("value", 0)
                        GlobalConfig.setDiscoveryVideoTrack(discoveryVideoTrack == 1)

                        val songTabABJStr = json.optString("song_tab_ab", "{}")
                        val songTabABJson = JSONObject(songTabABJStr)
                        val songTabAB = songTabABJson.optString("value", "a")
                        GlobalConfig.setSongTab(songTabAB)

                        val songExtendJStr = json.optString("song_extend_enable", "{}")
                        val songExtendJson = JSONObject(songExtendJStr)
                        val songExtend = songExtendJson.optInt("value", 0)
                        GlobalConfig.setSongExtendEnabled(songExtend == 1)
                    } else {
                        GlobalConfig.setPlayerType(PlayerType.Immersion.ordinal)
                        GlobalConfig.clearFlagPlaceholder(true)
                        GlobalConfig.setChannelType(0)
                    }
                }
                response.app_profile.let {
                    // Each switch is written only while it is off, so once it is on the response
                    // cannot turn it off here.
                    if (!GlobalConfig.isVideoSwitchOn) {
                        GlobalConfig.setVideoSwitchOn(!it.switch_off_immersive)
                    }
                    if (!GlobalConfig.isSingleVideoSwitchOn) {
                        GlobalConfig.setSingleVideoSwitchOn(!it.switch_off_song_tab_immersive)
                    }
                    GlobalConfig.setLaunchFlag(it.switch_off_notification)
                }
                f.b(
                    "Launch",
                    "#success $hasValidChannel, $configReady, $configLoadStarted"
                )
            } catch (e: Exception) {
                f.d("AppRepository", "ab test info parse error", e)
                b.a(e)
                GlobalConfig.setPlayerType(PlayerType.Immersion.ordinal)
            }

            // Posted after both a successful parse and a parse failure, so callers see an
            // exception only from LaunchFailureHandler.
            configRequest.postSuccess(true)
        }
    }

    private object LaunchFailureHandler : Consumer<Throwable> {
        /**
         * Used when the request itself fails. It applies the same player type and flag defaults as
         * an empty parameters string, leaves the channel type alone and posts the error.
         */
        override fun accept(e: Throwable) {
            f.b("Launch", "#faile $hasValidChannel, $configReady, $configLoadStarted")
            GlobalConfig.setPlayerType(PlayerType.Immersion.ordinal)
            GlobalConfig.clearFlagPlaceholder(true)
            configRequest.postException(false, e)
        }
    }

    private object CheckVersionHandler : Consumer<CheckVersionResponse> {
        override fun accept(response: CheckVersionResponse) {
            val versionCode = 
                if (response.data.real_version_code != "") response.data.real_version_code.toInt()
                else 0
            // Keys are scoped to the remote version. For example, 131 gives
            // "131_KEY_CLOSE_COUNTER" and "131_KEY_CHECK_TIME", so a newer release starts with a
            // fresh counter and time.
            val closeKey = "${versionCode}$KEY_CLOSE_COUNTER"
            val lastCheckKey = "${versionCode}$LAST_CHECK_VERSION_TIME"
            // 提示检查更新的时机
            // 1.版本号新于本地
            // 2.上次提示检查的时间与本次相隔超过两天
            // 3.用户选择 2 次以内次数的全部稍后提醒，以后不在继续
            if (versionCode > AppContextHolder.getVersionCode()) {
                val closeCounter = kvStorage.get(closeKey, 0)
                val lastCheckDate = kvStorage.get(lastCheckKey, 0L)

                // 计算两次检查更新差值是否超过两天
                val currentTime = System.currentTimeMillis()
                val intervalTime = currentTime - lastCheckDate
                // toDays truncates: 47 hours gives 1 and returns, while 49 hours gives 2 and
                // continues. A time that was never stored reads as 0 and yields a huge interval,
                // so the first check passes.
                val interval = TimeUnit.MILLISECONDS.toDays(intervalTime)
                if (interval < 2) return

                // Only incrementCloseCounter raises the counter, and after two increments for this
                // version the prompt stops for good. The check time is saved only when the prompt
                // is posted.
                if (closeCounter < 2) {
                    kvStorage.put(lastCheckKey, System.currentTimeMillis())
                    EventBus.post(response)
                }
            }


        }
    }

    fun applySearchAbTest(json: JSONObject) {
        // The search AB test parameters are currently not applied.
    }

    private const val KEY_LAST_LOAD_CONFIG_VERSION = "KEY_LAST_LOAD_CONFIG_VERSION"
    /**
     * Suffixes appended after a version number to build per-version keys.
     */
    private const val KEY_CLOSE_COUNTER = "_KEY_CLOSE_COUNTER"
    private const val LAST_CHECK_VERSION_TIME = "_KEY_CHECK_TIME"
}
