/*
 * Describes a "sync_result" event giving the sync outcome and how many songs were synced.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.download

import com.aldenor.android.analyse.BaseEvent

class SyncResultEvent : BaseEvent() {

    override val event_name get() = "sync_result"
    // success ~ 同步成功
    // no_local_tracks_found ~ 本地没有找到歌曲文件
    var sync_status: String = SyncStatusEnum.no_local_tracks_found.name
    // 同步歌曲的数量
    var songs_num: Int = 0
}
