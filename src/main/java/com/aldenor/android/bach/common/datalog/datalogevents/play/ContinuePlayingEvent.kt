/*
 * Play event named continue_playing, adding nothing to the shared BasePlayEvent fields.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.play

class ContinuePlayingEvent : BasePlayEvent() {

    override val event_name = "continue_playing"
}
