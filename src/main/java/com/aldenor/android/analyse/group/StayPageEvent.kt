/*
 * Field holder for the stay_page event, carrying a time value alongside the same group and page
 * fields as the click event.
 */
package com.aldenor.android.analyse.group

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType

class StayPageEvent : BaseEvent() {
    companion object {
    }
    /**
     * The code sets no unit for this value; it stays 0 unless the caller assigns one.
     */
    var stay_time : Long = 0L

    var position: PageType = PageType.None

    /**
     * 该group 的id
     */
    var group_id : String = ""

    var group_type: GroupType = GroupType.None

    /**
     * 跳转源group
     */
    var from_group_id: String = ""

    var from_group_type: GroupType = GroupType.None
    /**
     * stay_page
     */
    override val event_name: String = "stay_page"
}
