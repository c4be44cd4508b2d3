/*
 * Field holder for the group_del event; unlike the collect and click events, its group types and
 * position are plain Strings starting empty.
 */
package com.aldenor.android.analyse.group

import com.aldenor.android.analyse.BaseEvent

class GroupDelEvent : BaseEvent() {

    var group_id: String = ""

    var group_type: String = ""

    var from_group_id: String = ""

    var from_group_type: String = ""

    /**
     * 此卡片的位置
     */
    var position: String = ""
    /**
     * group_del
     */
    override val event_name: String = "group_del"
}
