/*
 * Lists the two sync outcomes. SyncResultEvent stores the chosen constant's name as a string.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.download

enum class SyncStatusEnum() {
    // 同步成功
    success,
    // 本地没有找到歌曲文件
    no_local_tracks_found
}
