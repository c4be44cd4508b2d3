/*
 * Track counters that start at zero; their setters are private, so other code can only read them.
 */
package com.aldenor.android.net.player

import com.aldenor.android.common.net.BaseResponse

class TrackStatsResponse : BaseResponse() {
    var count_collected: Int = 0
        private set
    var count_comment: Int = 0
        private set
    var count_played: Int = 0
        private set
    var count_shared: Int = 0
        private set
}
