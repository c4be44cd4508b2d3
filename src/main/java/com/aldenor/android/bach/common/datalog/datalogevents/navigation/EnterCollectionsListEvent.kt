/*
 * Records entry into a collections list, with the entry method and target list given at
 * construction.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.navigation

import com.aldenor.android.analyse.BaseEvent

class EnterCollectionsListEvent(val enter_method: String,
                                val to_list: String) : BaseEvent() {

    override val event_name: String
        get() = "enter_collections_list"

    /**
     * Preset enter_method values.
     */
    companion object {
        const val CLICK = "click"
        const val SLIDE = "slide"
    }
}
