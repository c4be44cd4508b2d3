/*
 * Lists the reasons a video can stop, each paired with a lowercase string in value.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.vibe

public enum class VideoOverStatus(val value: String) {
    Pause("pause"),
    Background("background"),
    Next("next"),
    Previous("previous"),
    Finished("finished"),
    Hide("hide")
}
