package com.aldenor.android.bach.common.datalog.datalogevents.play

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.analyse.PlayAction
import com.aldenor.android.bach.common.datalog.paramenum.NetWorkEnum
import com.aldenor.android.common.router.GroupType

/**
 * Extends BaseEvent directly, so it repeats some BasePlayEvent fields instead of inheriting them.
 */
class VideoPlayEvent : BaseEvent() {
    override val event_name                 = "video_play"
    var from_group_id     : String          = ""
    var from_group_type   : GroupType       = GroupType.None
    var group_id          : String          = ""
    /**
     * Defaults to Track, and setAudioEventData never changes it.
     */
    var group_type        : GroupType       = GroupType.Track
    var play_action_type  : PlayAction      = PlayAction.ClickPage
    var net_type          : String          = NetWorkEnum.wifi.name
    var local_timestamp   : Long            = System.currentTimeMillis()
    var track_id          : String          = ""
    /**
     * Unlike BasePlayEvent, this writes the source group id into track_id, leaving group_id empty.
     * Position, click_pos and is_background are not copied.
     */
    fun setAudioEventData(audioEventData: AudioEventData): BaseEvent {
        this.setScene(audioEventData.getScene())
        this.setFrom_page(audioEventData.getFrom_page())
        this.from_group_id = audioEventData.getFrom_group_id()
        this.from_group_type = audioEventData.getFrom_group_type()
        this.setFrom_player_tab(if (audioEventData.getFromPlayer()) "1" else "0")
        this.track_id = audioEventData.getGroup_id()
        this.play_action_type = audioEventData.getPlay_action_type()
        this.net_type = audioEventData.getNet_type()
        this.setRequest_id(audioEventData.getRequestId())
        return this
    }
}
