/*
 * Lists the ways video playback can start, each paired with the string kept in value.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.vibe

enum class VideoPlayAction(val value: String) {
    AutoPlay("auto_play"),
    ClickPage("click_page"),
    Background("foreground"),
    Next("click_next_or_previous"),
    Show("show")
}
