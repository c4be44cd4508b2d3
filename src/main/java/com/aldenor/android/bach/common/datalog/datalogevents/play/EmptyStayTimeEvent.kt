/*
 * Event named empty_stay_time on BaseEvent directly, carrying a single stay-time value.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.play

import com.aldenor.android.analyse.BaseEvent

class EmptyStayTimeEvent : BaseEvent() {

    override val event_name = "empty_stay_time"
    var stayTime: Long = 0
}
