/*
 * Fields of the client_show event; buildResult also assigns scene, page, request_id and from_page,
 * which are not declared here and so come from BaseEvent.
 */
package com.aldenor.android.bach.common.datalog.datalogevents

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType

class ClientShowEvent : BaseEvent() {
    override val event_name: String = "client_show"
    var position = PageType.None

    var duration    = 0L
    var max_duration = 0L

    companion object {
        private var instanceCount = 0
    }

    var group_id: String = ""
    var group_type: GroupType = GroupType.None

    var from_group_id: String = ""
    var from_group_type: GroupType = GroupType.None
}
