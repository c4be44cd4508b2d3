/*
 * Play event named pause_playing, adding nothing to the shared BasePlayEvent fields.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.play

class PausePlayingEvent : BasePlayEvent() {

    override val event_name = "pause_playing"
}
