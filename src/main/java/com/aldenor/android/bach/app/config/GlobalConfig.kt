/*
 * Central app-wide settings: most properties read a typed value from one key-value store, falling
 * back to a default when the key is missing, and matching setters write it back. Region getters
 * lowercase with Locale.US so results don't depend on the device's default locale. While
 * isDebuggable is true, setIpRegion and setPlayerType keep any value already stored, so an earlier
 * value wins over later calls. A few fields (launchFlag, enabledFlag, showReadIcon) live only in
 * memory and start over with each process, and every assignment to showReadIcon is pushed to
 * playbackSubject.
 */
package com.aldenor.android.bach.app.config

import com.aldenor.android.bach.setting.AboutActivity
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.kv.KVStorages
import io.reactivex.subjects.PublishSubject
import java.util.Locale
import kotlin.properties.Delegates

/**
 * Values are backed by KVStorages.getGlobal(), opened lazily on first access.
 */
object GlobalConfig {

    /**
     * Parsed by songTab from the stored KEY_SONG_TAB string; value is the exact lowercase string
     * that is compared.
     */
    enum class SongTabAB(val value: String) {
        A("a"),
        B("b"),
        C("c");
    }

    /**
     * Each key string is the name on disk, so changing one, even its spelling as in
     * KEY_APP_PERMISSIONS or KEY_SINGLE_VIDEO_SWITCH_ON, leaves values saved under the old name
     * unreachable.
     */
    private const val KEY_AB_VERSION = "key_ab_version"

    private const val KEY_APP_PERMISSIONS = "key_app_permisions"

    private const val KEY_OS_REGION = "key_os_region"

    private const val KEY_IP_REGION = "key_ip_region"

    private const val KEY_DEBUGGABLE = "key_debuggable"

    private const val KEY_SIM_REGION = "key_sim_region"

    private const val KEY_DOWNLOAD_PERMISSION = "key_download_permission"

    private const val KEY_VIDEO_SWITCH_ON = "key_video_switch_on"

    private const val KEY_SINGLE_VIDEO_SWITCH_ON = "key_sinle_video_switch_on"

    private const val KEY_PLAYER_TYPE = "key_player_type"

    private const val KEY_CHANNEL_TYPE = "key_channel_type"

    private const val KEY_IMMERSION_FULL_SCREEN = "key_immerison_is_full_screen"

    private const val KEY_SINGLE_FULL_SCREEN = "key_single_is_full_screen"

    private const val KEY_NAVIGATE_DISCOVERY = "key_navigate_discovery"

    private const val KEY_LAUNCH_IMMERSION = "key_launch_immersion"

    private const val KEY_LAUNCH_TASTE_BUILDER = "key_launch_taste_builder"

    private const val KEY_TASTE_BUILDER_IS_BOOSTED = "key_taste_builder_is_boosted"

    private const val KEY_DISCOVERY_V2 = "key_discovery_v2"

    private const val KEY_DISCOVERY_VIDEO_TACK = "key_discovery_video_track"

    private const val KEY_SONG_TAB = "key_song_tab"

    private const val KEY_SONG_EXTEND_ENABLE = "key_song_extend_enable"

    /**
     * The Lazy runs KVStorages.getGlobal() once, on the first read of storage, and is synchronized
     * by default, so concurrent first reads still get a single instance.
     */
    private val storageDelegate = lazy { KVStorages.getGlobal() }

    private val storage by storageDelegate

    /**
     * A stored value wins; otherwise the SIM country is used, lowercased, e.g. "US" becomes "us".
     */
    val simRegion: String
        get() = storage.get(KEY_SIM_REGION, AppContextHolder.getSimCountry()).toLowerCase(Locale.US)

    val osRegion: String
        get() = storage.get(KEY_OS_REGION, AppContextHolder.getLocale().country).toLowerCase(Locale.US)

    /**
     * Not stored: read from the current locale on every access, e.g. en_GB gives "en".
     */
    val language2: String
        get() = AppContextHolder.getLocale().language.toLowerCase(Locale.US)

    /**
     * Returns "" while no region has been stored.
     */
    val ipRegion: String
        get() = storage.get(KEY_IP_REGION, "").toLowerCase(Locale.US)

    /**
     * While debuggable, an existing stored region is kept; otherwise each call replaces it.
     */
    fun setIpRegion(region: String) {
        if (isDebuggable && storage.contains(KEY_IP_REGION)) {
            return
        }
        storage.put(KEY_IP_REGION, region)
    }

    /**
     * Stores the list, then passes true to AboutActivity.setDebugMode only when the list holds the
     * exact string "test", and false otherwise.
     */
    fun setAppPermissions(permissions: List<String>) {
        storage.put(KEY_APP_PERMISSIONS, permissions)
        AboutActivity.setDebugMode(permissions.contains("test"))
    }

    /**
     * Nothing in this object writes KEY_DEBUGGABLE, so here it reads false unless that key is
     * already in the store.
     */
    val isDebuggable: Boolean get() = storage.get(KEY_DEBUGGABLE, false)

    val abVersion: String get() = storage.get(KEY_AB_VERSION, "")

    fun setAbVersion(version: String) = storage.put(KEY_AB_VERSION, version)

    val isDownloadPermission: Boolean
        get() = storage.get(KEY_DOWNLOAD_PERMISSION, true)

    fun setDownloadPermission(value: Boolean) =
            storage.put(KEY_DOWNLOAD_PERMISSION, value)

    val isVideoSwitchOn: Boolean
        get() = storage.get(KEY_VIDEO_SWITCH_ON, true)

    fun setVideoSwitchOn(value: Boolean) = storage.put(KEY_VIDEO_SWITCH_ON, value)

    val isSingleVideoSwitchOn: Boolean
        get() = storage.get(KEY_SINGLE_VIDEO_SWITCH_ON, true)

    fun setSingleVideoSwitchOn(isOn: Boolean) = storage.put(KEY_SINGLE_VIDEO_SWITCH_ON, isOn)

    fun setImmersionFullScreen(set: Boolean) {
        storage.put(KEY_IMMERSION_FULL_SCREEN, set)
    }

    val isImmersionFullScreen: Boolean
        get() = storage.get(KEY_IMMERSION_FULL_SCREEN, false)

    fun setSingleFullScreen(set: Boolean) {
        storage.put(KEY_SINGLE_FULL_SCREEN, set)
    }

    val isSingleFullScreen: Boolean
        get() = storage.get(KEY_SINGLE_FULL_SCREEN, false)

    fun setNavigateDiscovery(value: Boolean) = storage.put(KEY_NAVIGATE_DISCOVERY, value)

    fun setLaunchImmersion(value: Boolean) = storage.put(KEY_LAUNCH_IMMERSION, value)

    val playerType: PlayerType
        get() {
            return PlayerType.Immersion
        }

    /**
     * Same guard as setIpRegion: while debuggable, a type that is already stored is not
     * overwritten.
     */
    fun setPlayerType(type: Int) {
        if (isDebuggable && storage.contains(KEY_PLAYER_TYPE)) {
            return
        }
        storage.put(key = KEY_PLAYER_TYPE, value = type)
    }

    fun setChannelType(type: Int) {
        storage.put(key = KEY_CHANNEL_TYPE, value = type)
    }

    /**
     * Any stored value other than 0 maps to ENABLE, e.g. setChannelType(2) gives ENABLE; a missing
     * key defaults to 0 and gives DISABLE.
     */
    fun getChannelStatus(): ChannelStatus {
        return if (storage.get(key = KEY_CHANNEL_TYPE, defVal = 0) == 0) {
            ChannelStatus.DISABLE
        } else {
            ChannelStatus.ENABLE
        }
    }

    private var enabledFlag: Boolean = true

    val enabledFlagValue
        get() = enabledFlag

    fun clearFlagPlaceholder(value: Boolean) {
    }

    /**
     * The observer runs after every assignment, even when the value is unchanged, and emits it;
     * PublishSubject replays nothing, so later subscribers miss earlier values.
     */
    var showReadIcon: Boolean by Delegates.observable(false) { _, _, toValue ->
        playbackSubject.onNext(toValue)
    }

    val playbackSubject: PublishSubject<Boolean> = PublishSubject.create()

    /**
     * In memory only: false at each process start until setLaunchFlag is called.
     */
    private var launchFlag: Boolean = false

    fun onReset() {
    }

    fun setLaunchFlag(value: Boolean) {
        launchFlag = value
    }

    val isLaunchFlag
        get() = launchFlag

    fun setLaunchTasteBuilder(value: Boolean) {
        storage.put(KEY_LAUNCH_TASTE_BUILDER, value)
    }

    /**
     * Defaults to true while the key is missing, unlike isTasteBuilderBoosted, which defaults to
     * false.
     */
    val isLaunchTasteBuilder: Boolean
        get() {
            return storage.get(KEY_LAUNCH_TASTE_BUILDER, true)
        }

    fun setTasteBuilderBoosted(value: Boolean) = storage.put(KEY_TASTE_BUILDER_IS_BOOSTED, value)

    val isTasteBuilderBoosted: Boolean
        get() {
            return storage.get(KEY_TASTE_BUILDER_IS_BOOSTED, false)
        }

    fun setDiscoveryV2(value: Boolean) {
        storage.put(KEY_DISCOVERY_V2, value)
    }

    /**
     * Also defaults to true while the key is missing.
     */
    val isDiscoveryV2: Boolean
        get() {
            return storage.get(KEY_DISCOVERY_V2, true)
        }

    fun setDiscoveryVideoTrack(value: Boolean) {
        storage.put(KEY_DISCOVERY_VIDEO_TACK, value)
    }

    /**
     * Stores the raw string without checking it; songTab maps it back to an enum value.
     */
    fun setSongTab(songTab: String) {
        storage.put(KEY_SONG_TAB, songTab)
    }

    /**
     * Matching is exact and case-sensitive, with A as the fallback: "b" gives B, "B" gives A, and
     * a missing key reads "a" and gives A.
     */
    val songTab: SongTabAB
        get() {
            return when (storage.get(KEY_SONG_TAB, "a")) {
                SongTabAB.B.value -> SongTabAB.B
                SongTabAB.C.value -> SongTabAB.C
                else -> SongTabAB.A
            }
        }

    val isSongExtendEnabled
        get() = storage.get(KEY_SONG_EXTEND_ENABLE, false)

    fun setSongExtendEnabled(value: Boolean) = storage.put(KEY_SONG_EXTEND_ENABLE, value)
}
