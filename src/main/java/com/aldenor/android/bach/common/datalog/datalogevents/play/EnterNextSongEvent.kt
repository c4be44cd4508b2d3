/*
 * Play event named enter_next_song, using only the shared BasePlayEvent fields.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.play

class EnterNextSongEvent : BasePlayEvent() {
    override val event_name: String = "enter_next_song"
}
