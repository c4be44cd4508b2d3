/*
 * Event post_success with group_id and post_id, both empty until the caller sets them.
 */
package com.aldenor.android.bach.common.datalog.datalogevents

import com.aldenor.android.analyse.BaseEvent

class PostSuccessEvent : BaseEvent() {
    override val event_name: String = "post_success"
    var group_id = ""
    var post_id = ""
}
