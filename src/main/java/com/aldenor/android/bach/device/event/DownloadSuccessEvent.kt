/*
 * Event named download_success with a settable group_id that starts as an empty string.
 */
package com.aldenor.android.bach.device.event

import com.aldenor.android.analyse.BaseEvent

class DownloadSuccessEvent : BaseEvent() {
    public var group_id: String = ""

    override val event_name: String
        get() = "download_success"
}
