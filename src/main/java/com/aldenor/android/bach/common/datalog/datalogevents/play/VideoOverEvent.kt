/*
 * Describes a "video_over" event reporting how long and how far playback ran and why it stopped.
 * setAudioEventData copies the playback context from an AudioEventData onto this event. duration,
 * duration_pct, group_id, group_type and video_over_status are left for the caller to set.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.play

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.analyse.PlayAction
import com.aldenor.android.bach.common.datalog.paramenum.NetWorkEnum
import com.aldenor.android.common.router.GroupType

class VideoOverEvent: BaseEvent() {
    override val event_name: String get() = "video_over"
    var duration_pct: Float = 0F
    var group_id: String = ""
    var group_type: GroupType = GroupType.Track
    var track_id: String = ""
    var play_action_type: PlayAction = PlayAction.ClickPage
    var video_over_status: VideoOverStatus = VideoOverStatus.finished
    var net_type: String = NetWorkEnum.wifi.name
    /**
     * Captured once, when the event object is constructed.
     */
    var local_timestamp: Long = System.currentTimeMillis()
    var duration: Long = 0
    var from_group_id: String = ""
    var from_group_type: GroupType = GroupType.None

    /**
     * Inside apply, unqualified names resolve to audioEventData's fields, so this@VideoOverEvent
     * is needed to write to the event. The audio group_id goes to track_id, and fromPlayer becomes
     * "1" or "0" in from_player_tab. The same event is returned for chaining.
     */
    fun setAudioEventData(audioEventData: AudioEventData): BaseEvent {
        audioEventData.apply {
            this@VideoOverEvent.scene = scene
            this@VideoOverEvent.from_page = from_page
            this@VideoOverEvent.from_group_id = from_group_id
            this@VideoOverEvent.from_group_type = from_group_type
            this@VideoOverEvent.from_player_tab = if (fromPlayer) "1" else "0"
            this@VideoOverEvent.track_id = group_id
            this@VideoOverEvent.play_action_type = play_action_type
            this@VideoOverEvent.net_type = net_type
            this@VideoOverEvent.request_id = requestId
        }
        return this
    }

    enum class VideoOverStatus() {
        // 播放退后台
        background,
        // 退出播放页面
        off,
        // 播放结束
        finished,
        // 全屏关闭
        hide,
        // 暂停
        pause,
        // 下一曲
        next,
        // 上一曲
        previous,
        // 切换歌曲
        shift,
        // 删除歌曲
        dislike,
        // 未知
        unkown
    }
}
