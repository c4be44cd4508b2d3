/*
 * Formats player log lines and names the PlayerState codes; PlayerLog only forwards to logEvent.
 */
package com.aldenor.android.bach.vibefeed.player

import com.bytedance.common.utility.f

fun Player.logEvent(method: String, info: String? = "") {
    // The tag appends hashCode, so players sharing a logTag stay apart; info defaults to an empty
    // string.
    f.b(this.logTag() + "@" + hashCode(), "#$method ${stateInfo()} , info:$info] ")
}

//播放器状态值对应的名称，用于Log
fun Player.stateName(state: Int): String {
    // Any code outside -2..7 gives UNKNOWN.
    return when (state) {
        0  -> "IDLE"
        1  -> "PREPARING"
        2  -> "PREPARED"
        3  -> "PLAYING"
        4  -> "PAUSED"
        5  -> "COMPLETED"
        6  -> "RELEASE"
        7  -> "LOADING"
        -2 -> "FETCH"
        -1 -> "ERROR"
        else -> "UNKNOWN"
    }
}

/**
 * The same log lines, as the players and the feed's view holder call them.
 */
object PlayerLog {
    fun log(player: Player, method: String, info: String? = "") = player.logEvent(method, info)

    fun logEvent(player: Player, method: String) = player.logEvent(method)
}
