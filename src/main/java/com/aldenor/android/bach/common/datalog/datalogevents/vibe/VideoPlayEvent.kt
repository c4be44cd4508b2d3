/*
 * Carries the fields of a "video_play" event, the same set as VideoOverEvent2 without duration,
 * duration_pct and video_over_status; callers set ids and page context after construction.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.vibe

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType

public class VideoPlayEvent : BaseEvent() {

    override val event_name: String get() {
        return "video_play"
    }

    // page和group信息
    var group_id: String = ""
    var group_type: GroupType = GroupType.None

    var position: PageType = PageType.None
    var from_group_id: String = ""
    var from_group_type: GroupType = GroupType.None
    var play_action_type: String = ""
    var track_id: String = ""
    /**
     * Both this and net_type are fixed at construction, so an event built early and sent later
     * still shows the earlier time and network.
     */
    var local_timestamp: Long = System.currentTimeMillis()
    // network type 1 means wifi
    var net_type: String = if (AppContextHolder.getNetworkType() == 1) "wifi" else "others"
}
