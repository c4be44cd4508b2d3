/*
 * Album counters with zero defaults; countCollected is a Long, while the other counters are Int.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class AlbumStats: BaseInfo {
    var countPlayed: Int = 0
    var countCollected: Long = 0
    var countShared: Int = 0
    var countComment: Int = 0
}
