/*
 * Holds the fields of a "video_over" event as mutable properties on a BaseEvent; callers fill in
 * duration, ids and page or group context after construction.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.vibe

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType

public class VideoOverEvent2 : BaseEvent() {
    override val event_name: String get() {
        return "video_over"
    }

    var duration: Long = 0
    var duration_pct: Float = 0.0f
    var play_action_type: String = ""
    var track_id: String = ""
    /**
     * Fixed when the object is built, not when it is sent, so the timestamp records creation time;
     * net_type below is also computed only once, at that moment.
     */
    var local_timestamp: Long = System.currentTimeMillis()
    // network type 1 means wifi
    var net_type: String = if (AppContextHolder.getNetworkType() == 1) "wifi" else "others"
    var video_over_status: String = ""

    var group_id: String = ""
    var group_type: GroupType = GroupType.None

    var position: PageType = PageType.None
    var from_group_id: String = ""
    var from_group_type: GroupType = GroupType.None
}
