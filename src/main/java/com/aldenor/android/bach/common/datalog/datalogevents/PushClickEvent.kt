/*
 * Carries the parameters of one "push_click" analytics event; every field is mutable and stays
 * empty or GroupType.None until the caller sets it.
 */
package com.aldenor.android.bach.common.datalog.datalogevents

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.common.router.GroupType

class PushClickEvent : BaseEvent() {
    override val event_name: String = "push_click"

    var rule_id: String = ""

    var group_id: String = ""

    var group_type: GroupType = GroupType.None

    var click_position: String = ""
}
