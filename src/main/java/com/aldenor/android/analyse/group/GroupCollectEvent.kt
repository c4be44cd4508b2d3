/*
 * Field holder for the group_collect event, set field by field after construction, with the same
 * group and position fields as the click event plus two Int flags.
 */
package com.aldenor.android.analyse.group

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType

class GroupCollectEvent : BaseEvent() {

    /**
     * An Int rather than a Boolean; it stays 0 unless the caller assigns another value, as does
     * is_favorite.
     */
    var is_background: Int = 0

    var is_favorite: Int = 0

    /**
     * 收藏的group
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
     * group_collect
     */
    override val event_name: String = "group_collect"
}
