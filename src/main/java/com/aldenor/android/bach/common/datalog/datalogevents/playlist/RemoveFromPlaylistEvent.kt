/*
 * Records removing a group from a playlist, built by the companion's create, which sets the group,
 * its type and the result status. The from_group fields keep an empty id and GroupType.Auto, and
 * position stays PageType.List, unless the caller changes them after create returns.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.playlist

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType

class RemoveFromPlaylistEvent : BaseEvent() {

    override val event_name: String
        get() = "remove_from_playlist"

    var group_id: String = ""

    var group_type: GroupType = GroupType.Auto

    var from_group_id: String = ""

    var from_group_type: GroupType = GroupType.Auto

    var status: String = ""

    var position: PageType = PageType.List

    companion object {

        fun create(
            groupId: String,
            groupType: GroupType,
            result: String
        ): RemoveFromPlaylistEvent {
            val event = RemoveFromPlaylistEvent()
            event.group_id = groupId
            event.group_type = groupType
            event.status = result
            return event
        }
    }
}
