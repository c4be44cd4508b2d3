/*
 * Field holder for the group_dislike event, with the same String fields as the del and like
 * events, so callers pass text rather than GroupType or PageType values.
 */
package com.aldenor.android.analyse.group

import com.aldenor.android.analyse.BaseEvent

class GroupDislikeEvent : BaseEvent() {

    var group_id: String = ""

    var group_type: String = ""

    var from_group_id: String = ""

    var from_group_type: String = ""

    /**
     * 此卡片的位置
     */
    var position: String = ""
    /**
     * 用户点击不感兴趣
     */
    override val event_name: String = "group_dislike"
}
