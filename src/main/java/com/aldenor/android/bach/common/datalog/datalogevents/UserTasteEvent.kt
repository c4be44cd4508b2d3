/*
 * Builds a "user_taste" event from a required select_num and a status that defaults to empty;
 * SUCCESS and SKIP are the named status values.
 */
package com.aldenor.android.bach.common.datalog.datalogevents

import com.aldenor.android.analyse.BaseEvent

class UserTasteEvent(var select_num: Int, var status: String = "") : BaseEvent() {
    companion object {
        const val SUCCESS = "success"
        const val SKIP = "skip"
    }
    override val event_name: String = "user_taste"
}
