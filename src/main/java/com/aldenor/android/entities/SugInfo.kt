/*
 * Holds one suggestion's text, type and id, with the id serving as the info id.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class SugInfo : BaseInfo {
    companion object {
        const val Song: String = "song"
        const val Album: String = "album"
        const val Artist: String = "artist"
        const val Playlist: String = "playlist"
        const val Default: String = "default"
        const val History: String = "history"
    }

    var suggestion: String = ""
    /**
     * Starts as Default ("default") until a value is assigned; the companion constants name the
     * other kinds.
     */
    var type: String = Default
    var sugId: String = ""

    override fun getInfoId() = sugId
}
