/*
 * Field holder for the group_click event, filled by assignment after the no-argument constructor;
 * ids start empty and both group types and position start at None.
 */
package com.aldenor.android.analyse.group

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType

class GroupClickEvent : BaseEvent() {

    /**
     * 点击 group
     */
    var group_id: String = ""

    var group_type: GroupType = GroupType.None

    /**
     * 该 group 处于哪个页面
     */
    var position: PageType = PageType.None

    /**
     * 外层的group
     */
    var from_group_id: String = ""

    var from_group_type: GroupType = GroupType.None

    /**
     * 该组的position
     */
    var click_pos: String = ""
    override val event_name: String = "group_click"
}
