/*
 * Holds the group added to the current playlist and the group it came from. Both group types
 * default to GroupType.Auto until a caller sets them.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.playlist

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.common.router.GroupType

class AddToCurrentPlaylistEvent constructor() : BaseEvent() {

    override val event_name: String
        get() = "add_to_current_playlist"

    var group_id: String = ""

    var group_type: GroupType = GroupType.Auto

    var from_group_id: String = ""

    var from_group_type: GroupType = GroupType.Auto
}
