/*
 * Describes a "download" event as mutable fields that the caller fills in before logging, with the
 * event name fixed as "download".
 */
package com.aldenor.android.bach.common.datalog.datalogevents.download

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType

class DownloadEvent(): BaseEvent() {
    override val event_name: String get() = "download"
    /**
     * Position and both group types start at None rather than null, so an unset context still has
     * a value.
     */
    var position: PageType = PageType.None
    var group_id: String = ""
    var group_type: GroupType = GroupType.None
    var from_group_id: String = ""
    var from_group_type: GroupType = GroupType.None
    var track_quality: String = ""
    var is_download_all: Int = 0 //1 ~ 是，0 ~ 否
}
