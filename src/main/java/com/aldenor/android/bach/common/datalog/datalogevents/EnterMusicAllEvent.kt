/*
 * Event enter_music_all carrying only the caller's group_id.
 */
package com.aldenor.android.bach.common.datalog.datalogevents

import com.aldenor.android.analyse.BaseEvent

class EnterMusicAllEvent(val group_id: String) : BaseEvent() {
    override val event_name: String = "enter_music_all"
}
