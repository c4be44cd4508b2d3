/*
 * Event named enter_queue on BaseEvent directly, adding no fields of its own.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.play

import com.aldenor.android.analyse.BaseEvent

class EnterQueueEvent : BaseEvent() {
    override val event_name: String = "enter_queue"
}
