/*
 * Marks entry into messages as an event with no fields beyond its name.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.navigation

import com.aldenor.android.analyse.BaseEvent

class EnterMessagesEvent : BaseEvent() {

    override val event_name: String
        get() = "enter_messages"
}
