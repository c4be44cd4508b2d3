/*
 * Records a "stay_tab" event whose values are fixed at construction: the tab enum constant's name
 * and the given time, copied unchanged.
 */
package com.aldenor.android.bach.common.datalog.datalogevents

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.bach.common.datalog.paramenum.TabNameEnum

class StayTabEvent(tab: TabNameEnum, time: Long) : BaseEvent() {
    override val event_name: String = "stay_tab"
    val tab_name = tab.name
    val stay_time = time
}
