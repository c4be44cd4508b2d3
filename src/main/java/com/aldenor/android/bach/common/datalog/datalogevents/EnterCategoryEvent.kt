/*
 * Event enter_category recording a tab and a category, both stored as enum constant names.
 */
package com.aldenor.android.bach.common.datalog.datalogevents

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.bach.common.datalog.paramenum.CategoryNameEnum
import com.aldenor.android.bach.common.datalog.paramenum.TabNameEnum

class EnterCategoryEvent(tab: TabNameEnum, category: CategoryNameEnum) : BaseEvent() {
    override val event_name: String = "enter_category"
    /**
     * Renaming an enum constant changes the value logged here.
     */
    val tab_name = tab.name
    val category_name = category.name
}
