/*
 * BaseEvent subclass named group_cancel_collect; each field stays empty or at None until the
 * caller assigns it after construction.
 */
package com.aldenor.android.analyse.group

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType

class GroupCancelCollectEvent : BaseEvent() {

    var group_id: String = ""

    /**
     * Typed as GroupType, unlike the String group fields in the del, dislike and like events.
     */
    var group_type: GroupType = GroupType.None

    var from_group_id: String = ""

    var from_group_type: GroupType = GroupType.None

    var position: PageType = PageType.None

    /**
     * group_cancel_collect
     */
    override val event_name: String = "group_cancel_collect"
}
