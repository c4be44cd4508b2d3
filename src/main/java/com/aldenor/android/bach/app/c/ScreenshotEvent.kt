/*
 * BaseEvent subclass named "screenshot" that records the source group's type and id.
 */
package com.aldenor.android.bach.app.c

import com.aldenor.android.analyse.BaseEvent

class ScreenshotEvent : BaseEvent() {
    var from_group_type: String = ""
    var from_group_id: String = ""
    override val event_name: String = "screenshot"
}
