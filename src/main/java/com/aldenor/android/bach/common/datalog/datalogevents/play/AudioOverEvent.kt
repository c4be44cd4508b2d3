/*
 * Play event named audio_over that adds end status, track quality and duration fields to the
 * shared BasePlayEvent fields.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.play

import com.aldenor.android.enums.QUALITY

class AudioOverEvent : BasePlayEvent() {

    override val event_name = "audio_over"
    var audio_over_status: String? = null
    var track_quality: String = QUALITY.higher.name
    var duration_pct: Float = 0f
    var duration: Long = 0
    var local_info: String = ""
    /**
     * Set to wall-clock milliseconds when the object is built, unless reassigned later.
     */
    var local_timestamp: Long = System.currentTimeMillis()
}
