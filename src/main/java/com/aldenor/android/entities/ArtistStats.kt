/*
 * Artist counters for collections and shares, both Int and starting at zero.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class ArtistStats: BaseInfo {
    var countCollected: Int = 0
    var countShared: Int = 0
}
