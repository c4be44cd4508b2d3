/*
 * Names of playback triggers, each mapped to the string that toString returns and fromValue
 * matches.
 */
package com.aldenor.android.analyse

enum class PlayAction(val value: String) {

    None(""),
    ClickPage("click_page"),
    Swap("click_next_or_previous"),
    AutoPlay("auto_play"),
    DislikePre("dislike_previous"),
    On("on"),
    Foreground("foreground"),
    Show("show");

    override fun toString(): String                     { return value }

    companion object {
        /**
         * Linear scan over all constants; an unknown or empty string gives None.
         */
        fun fromValue(value: String): PlayAction        {
            PlayAction.values().forEach {
                if (it.value == value) return it
            }
            return None
        }
    }
}
