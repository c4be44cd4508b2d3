/*
 * Event named related_show that records a source group and a target group, each as an ID plus a
 * GroupType defaulting to None.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.play

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.common.router.GroupType

class RelatedShowEvent : BaseEvent() {

    override val event_name = "related_show"
    var from_group_id: String = ""
    var from_group_type : GroupType = GroupType.None
    var group_id: String = ""
    var group_type: GroupType = GroupType.None
}
