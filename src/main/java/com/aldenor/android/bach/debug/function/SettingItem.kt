/*
 * Builds a fixed, ordered list of debug settings. Each entry is one SettingItem with a key, a
 * label string resource, a type and a default. Where DebugConfig has a matching value, that value
 * is passed as the last argument. DebugConfig is read each time getItems is called, so the result
 * is a snapshot and must be rebuilt to pick up later changes.
 */
package com.aldenor.android.bach.debug.function

import com.aldenor.android.bach.debug.DebugConfig
import com.aldenor.android.bach.debug.R
import com.aldenor.android.bach.setting.SettingItem

// type decides the row layout: 7-11, 13, 15 and 17 are switches, the others text rows
        fun SettingItem.Companion.getItems() : List<SettingItem> {
            // Every switch-type entry passes a DebugConfig flag as its last argument, and the host
            // and region entries pass DebugConfig strings; the text entries 16, 4, 6, 12, 2 and 14
            // pass only a default.
            return listOf(
                SettingItem("host", R.string.setting_host, 1, "https://api.music.example/", DebugConfig.instance.baseHost),
                SettingItem("mock_server", R.string.mock_server, 16, false),
                SettingItem("region", R.string.setting_region, 5, "", DebugConfig.instance.localeCountry),
                SettingItem("base_info", R.string.setting_about_info, 4, ""),
                SettingItem("version", R.string.setting_version, 6, ""),
                SettingItem("debuggable", R.string.setting_debug_switch, 7, false, DebugConfig.instance.isDebuggable),
                SettingItem("immersion_enable", R.string.setting_immersion_switch, 8, false, DebugConfig.instance.isNewPlayer),
                SettingItem("darktheme_enable", R.string.setting_darktheme_switch, 9, false, DebugConfig.instance.isDarkTheme),
                SettingItem("channel_enable", R.string.setting_top_list_switch, 10, false, DebugConfig.instance.isChannelTypeEnabled),
                SettingItem("related_enable", R.string.setting_related_switch, 11, false, DebugConfig.instance.isRelatedTypeEnabled),
                SettingItem("discovery_enable", R.string.setting_discovery_switch, 15, true, DebugConfig.instance.isDiscoveryV2),
                SettingItem("discovery_video_track", R.string.setting_discovery_video_track_switch, 17, true, DebugConfig.instance.isDiscoveryVideoTrack),
                SettingItem("clear_guide", R.string.setting_clear_guide, 12, ""),
                SettingItem("log", R.string.setting_logview, 2, ""),
                SettingItem("rn_downgrade", R.string.setting_rn_downgrade, 13, false, DebugConfig.instance.isRnDowngrade),
                SettingItem("taste_builder", R.string.setting_taste_builder, 14, false)
            )
        }
