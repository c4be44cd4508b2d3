/*
 * Describes a "click_search" event for one search action. Every field, from keywords and search id
 * to the clicked group and its rank, starts empty or None until set.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.search

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.common.router.GroupType

class ClickSearchEvent: BaseEvent() {
    override val event_name: String get() = "click_search"
    var search_method: String = ""
    var key_words: String = ""
    var search_id: String = ""
    var group_id: String = ""
    var group_type: GroupType = GroupType.None
    var search_rank: String = ""
}
