/*
 * Event enter_tab storing the tab as its enum constant name, so renaming a constant changes the
 * value.
 */
package com.aldenor.android.bach.common.datalog.datalogevents

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.bach.common.datalog.paramenum.TabNameEnum

class EnterTabEvent(tab: TabNameEnum) : BaseEvent() {
    override val event_name: String = "enter_tab"
    val tab_name = tab.name
}
