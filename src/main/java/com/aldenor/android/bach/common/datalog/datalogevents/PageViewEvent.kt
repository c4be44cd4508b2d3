/*
 * Event page_status recording a view stage by its constant name, such as "push".
 */
package com.aldenor.android.bach.common.datalog.datalogevents

import com.aldenor.android.analyse.BaseEvent

class PageViewEvent(viewStage: Stage) : BaseEvent() {
    enum class Stage {
        push, pop, show, hide
    }

    override val event_name: String = "page_status"
    private val stage = viewStage.name
    /**
     * Captured once, when the event is constructed, in wall-clock milliseconds.
     */
    private val local_timestamp = System.currentTimeMillis()
}
