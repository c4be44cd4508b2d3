/*
 * Open base class for a "comment_add" analytics event, with every field mutable and starting empty
 * or at GroupType.None until a caller fills it. Because event_name is an override inside an open
 * class, a subclass can override it again and still inherit all the fields.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.comment

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.common.router.GroupType

open class CommentBaseEvent : BaseEvent() {
    companion object {}

    override val event_name: String = "comment_add"

    var comment_id: String = ""

    var comment: String = ""

    var comment_type: String = ""

    var group_id: String = ""

    var group_type: GroupType = GroupType.None

    var on_comment_id: String = ""

    var on_comment_type: String = ""

    var on_user_id: String = ""

    var net_type: String = ""

    var comment_status: String = ""

    var from_group_id: String = ""

    var from_group_type: GroupType = GroupType.None
}
