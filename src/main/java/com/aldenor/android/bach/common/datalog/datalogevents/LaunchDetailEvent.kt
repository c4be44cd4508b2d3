/*
 * Event launch_detail holding location fields, all empty strings until the caller assigns them.
 */
package com.aldenor.android.bach.common.datalog.datalogevents

import com.aldenor.android.analyse.BaseEvent

class LaunchDetailEvent : BaseEvent() {
    override val event_name: String = "launch_detail"
    var country = ""
    var subdivisions = ""
    var subdivisions_iso = ""
    var city = ""
    var country_iso = ""
}
