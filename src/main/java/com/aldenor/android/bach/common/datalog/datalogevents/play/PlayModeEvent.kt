/*
 * Describes a "play_mode" event reporting whether a mode, by default video_status, was switched on
 * or off. mode_status holds the ModeStatus name as a string.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.play

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.router.GroupType

class PlayModeEvent : BaseEvent() {
    /**
     * Sets the inherited page to the player service page at construction, before any caller
     * assigns fields.
     */
    init {
        page = PageRegistry.playerServicePage
    }
    override val event_name: String get() = "play_mode"
    var mode_type = "video_status" // video_status
    // on ~ 打开, off ~ 关闭
    var mode_status = ModeStatus.on.name
    var from_group_id: String = ""
    var from_group_type: GroupType = GroupType.None
    var group_id = ""
    var group_type: GroupType = GroupType.Track

    enum class ModeStatus() {
        // 打开
        on,
        // 关闭
        off;
    }

    var is_background = 0

}
