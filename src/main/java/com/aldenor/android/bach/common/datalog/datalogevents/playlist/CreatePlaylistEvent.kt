/*
 * Records a playlist creation as plain string fields, each empty until the caller assigns it.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.playlist

import com.aldenor.android.analyse.BaseEvent

class CreatePlaylistEvent : BaseEvent() {

    override val event_name: String
        get() = "create_playlist"

    var playlist_type: String = ""

    var status: String = ""

    var position: String = ""

    var group_id: String = ""
}
