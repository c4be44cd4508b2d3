/*
 * Carries an add-to-playlist event: the added group, its source group, the destination group, a
 * status, the page position and a source list. The companion is empty, so callers assign each
 * field directly. The group types and position default to None.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.playlist

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType

class AddToPlaylistEvent : BaseEvent() {

    companion object {}

    override val event_name: String
        get() = "add_to_playlist"

    var group_id: String = ""

    var group_type: GroupType = GroupType.None

    var from_group_id: String = ""

    var from_group_type: GroupType = GroupType.None


    var to_group_id: String = ""

    var to_group_type: GroupType = GroupType.None

    var status: String = ""

    var position: PageType = PageType.None

    var from_list: String = ""
}
