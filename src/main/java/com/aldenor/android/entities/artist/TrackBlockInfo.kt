/*
 * BaseInfo item that pairs one Track with an integer index, which starts at 0.
 */
package com.aldenor.android.entities.artist

import com.aldenor.android.common.BaseInfo
import com.aldenor.android.db.Track

class TrackBlockInfo : BaseInfo {
    var track: Track = Track()
    var index: Int = 0
}
