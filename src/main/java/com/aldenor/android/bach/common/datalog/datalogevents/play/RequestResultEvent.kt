/*
 * Event named request_result that pairs source and target group IDs and types with a free-form
 * status string; every field defaults to empty or GroupType.None.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.play

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.common.router.GroupType

class RequestResultEvent : BaseEvent() {
    override val event_name = "request_result"
    var from_group_id     : String    = ""
    var from_group_type   : GroupType = GroupType.None
    var group_id          : String    = ""
    var group_type        : GroupType = GroupType.None
    var request_result_status   : String = ""
}
