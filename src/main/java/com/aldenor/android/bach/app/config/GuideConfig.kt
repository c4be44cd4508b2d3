/*
 * Keeps guide and tip flags in its own store, "lava_guide_config", opened lazily on first use;
 * each flag reads true until its setter stores false. shouldShowGuide combines the flags, and
 * isMobileDataPlaybackAllowed also checks the network state and a user setting.
 */
package com.aldenor.android.bach.app.config

import com.aldenor.android.bach.setting.SettingRepository
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.kv.KVStorages

object GuideConfig {

    private const val KEY_LYRIC_GUIDE_SHOW = "key_lyric_guide_show"

    private const val KEY_CHANGESONG_TIP_SHOW = "key_changesong_tip_show"

    private const val KEY_RELATED_PAGE_SHOW = "key_relatedpage_show"

    private const val KEY_CHANGE_SONG_SHOW = "key_changesong_show"

    private val storageDelegate = lazy {
        KVStorages.openStorage("lava_guide_config", 0)
    }

    private val storage by storageDelegate

    fun setLyricGuideShow(show: Boolean) {
        storage.put(KEY_LYRIC_GUIDE_SHOW, show)
    }

    val lyricGuideShow: Boolean
        get() {
            return storage.get(KEY_LYRIC_GUIDE_SHOW, true)
        }

    fun setChangeSongTipShow(show: Boolean) {
        storage.put(KEY_CHANGESONG_TIP_SHOW, show)
    }

    val changeSongTipShow: Boolean
        get() {
            return storage.get(KEY_CHANGESONG_TIP_SHOW, true)
        }

    val relatedPageShow: Boolean
        get() {
            return storage.get(KEY_RELATED_PAGE_SHOW, true)
        }

    fun setRelatedPageShow(show: Boolean) {
        storage.put(KEY_RELATED_PAGE_SHOW, show)
    }

    val changeSongShow: Boolean
        get() {
            return storage.get(KEY_CHANGE_SONG_SHOW, true)
        }

    fun setChangeSongShow(show: Boolean) {
        storage.put(KEY_CHANGE_SONG_SHOW, show)
    }

    /**
     * True if any of the first three flags is true; relatedPageShow counts only when outterGuide
     * is true. If only relatedPageShow is true, the default call gives true and
     * shouldShowGuide(false) gives false.
     */
    fun shouldShowGuide(outterGuide: Boolean = true): Boolean {
        var show = lyricGuideShow || changeSongTipShow || changeSongShow
        if (outterGuide) {
            show = show || relatedPageShow
        }
        return show
    }

    /**
     * Checks in order and returns at the first true: changeSongShow already false, then a Wi-Fi
     * connection, then the stored "play_on_mobile_network" setting, which defaults to false. Each
     * read that gets this far builds a new SettingRepository.
     */
    val isMobileDataPlaybackAllowed: Boolean
        get() {
            if (!changeSongShow) {
                return true
            }
            if (AppContextHolder.isWifiConnected()) {
                return true
            }
            return SettingRepository(AppContextHolder.getApplication()).getBoolean("play_on_mobile_network", false)
        }
}
