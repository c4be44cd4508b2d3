/*
 * Play event named audio_play that adds track quality, local info and a construction-time
 * timestamp to the shared play fields.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.play

import com.aldenor.android.enums.QUALITY

class AudioPlayEvent : BasePlayEvent() {
    override val event_name: String
        get() = "audio_play"
    var track_quality: String    = QUALITY.higher.name
    var local_info: String       = ""
    var local_timestamp: Long    = System.currentTimeMillis()
}
