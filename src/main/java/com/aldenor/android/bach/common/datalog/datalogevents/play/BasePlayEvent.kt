/*
 * Shared base for play events. It holds the source, position, action and network fields they
 * report. setAudioEventData fills these fields, plus the scene, page, player-tab and request
 * fields inherited from BaseEvent, from one AudioEventData in a single call. Subclass fields such
 * as track_quality are left for the caller to set.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.play

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.analyse.PlayAction
import com.aldenor.android.bach.common.datalog.paramenum.NetWorkEnum
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType

abstract class BasePlayEvent : BaseEvent() {
    var from_group_id: String                     = ""
    var from_group_type: GroupType                = GroupType.None
    var position: PageType                        = PageType.Detail
    var group_id: String                          = ""
    var play_action_type: PlayAction              = PlayAction.ClickPage
    /**
     * Defaults to the wifi name until setAudioEventData copies the caller's value.
     */
    var net_type: String                          = NetWorkEnum.wifi.name
    var click_pos: Int                            = 0
    var is_background: Int                        = 0

    /**
     * Overwrites every field listed here from the data and returns this for chaining; because the
     * return type is BasePlayEvent, subclass fields must be set through the original typed
     * reference.
     */
    fun setAudioEventData(audioEventData: AudioEventData): BasePlayEvent {
        this.scene = audioEventData.scene
        this.from_page = audioEventData.from_page
        this.from_group_id = audioEventData.from_group_id
        this.from_group_type = audioEventData.from_group_type

        // Maps the Boolean to a string flag, e.g. fromPlayer true gives "1" and false gives "0".
        this.from_player_tab = if (audioEventData.fromPlayer) "1" else "0"

        this.position = audioEventData.position
        this.click_pos = audioEventData.click_pos
        this.group_id = audioEventData.group_id
        this.play_action_type = audioEventData.play_action_type

        // 是否后台播放
        this.is_background = audioEventData.is_background

        this.net_type = audioEventData.net_type
        this.request_id = audioEventData.requestId
        return this
    }
}
