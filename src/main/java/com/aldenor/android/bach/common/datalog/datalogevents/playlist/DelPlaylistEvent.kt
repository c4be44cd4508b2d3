/*
 * Records a playlist deletion. songs_num is kept as a string, and every field starts empty until
 * set.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.playlist

import com.aldenor.android.analyse.BaseEvent

class DelPlaylistEvent : BaseEvent() {

    companion object {}

    override val event_name: String
        get() = "del_playlist"

    var playlist_type: String = ""

    var group_id: String = ""

    var position: String = ""

    var songs_num: String = ""
}
