/*
 * Play event named enter_previous_song, using only the shared BasePlayEvent fields.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.play

class EnterPreviousSongEvent : BasePlayEvent() {
    override val event_name: String = "enter_previous_song"
}
