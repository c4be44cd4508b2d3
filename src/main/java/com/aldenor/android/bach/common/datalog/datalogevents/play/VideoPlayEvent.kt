/*
 * Video play event built on BaseEvent directly rather than BasePlayEvent, so it declares its own
 * play fields and its own setAudioEventData.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.play

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.analyse.PlayAction
import com.aldenor.android.bach.common.datalog.paramenum.NetWorkEnum
import com.aldenor.android.common.router.GroupType

class VideoPlayEvent : BaseEvent() {
    override val event_name                 = "video_play"
    var from_group_id     : String          = ""
    var from_group_type   : GroupType       = GroupType.None
    var group_id          : String          = ""
    /**
     * Defaults to Track, unlike the None defaults used for group types elsewhere.
     */
    var group_type        : GroupType       = GroupType.Track
    var play_action_type  : PlayAction      = PlayAction.ClickPage
    var net_type          : String          = NetWorkEnum.wifi.name
    var local_timestamp   : Long            = System.currentTimeMillis()
    var track_id          : String          = ""
    /**
     * Returns this as BaseEvent for chaining. The data's group_id goes into track_id, so group_id
     * and group_type keep their defaults unless set separately; position, click_pos and
     * is_background are not copied.
     */
    fun setAudioEventData(audioEventData: AudioEventData): BaseEvent {
        this.scene = audioEventData.scene
        this.from_page = audioEventData.from_page
        this.from_group_id = audioEventData.from_group_id
        this.from_group_type = audioEventData.from_group_type
        this.from_player_tab = if (audioEventData.fromPlayer) "1" else "0"
        this.track_id = audioEventData.group_id
        this.play_action_type = audioEventData.play_action_type
        this.net_type = audioEventData.net_type
        this.request_id = audioEventData.requestId
        return this
    }
}
