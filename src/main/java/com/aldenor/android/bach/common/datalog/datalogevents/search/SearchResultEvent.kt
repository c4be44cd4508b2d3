/*
 * Describes a "search_result" event as five string fields, from status and keywords to target list
 * and entry method, all starting empty.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.search

import com.aldenor.android.analyse.BaseEvent

class SearchResultEvent: BaseEvent() {
    override val event_name: String get() = "search_result"
    var search_status: String = ""
    var key_words: String = ""
    var search_id: String = ""
    var to_list: String = ""
    var enter_method: String = ""
}
