/*
 * BaseInfo item carrying one ArtistEntity, initialised to a freshly constructed entity so it is
 * never null.
 */
package com.aldenor.android.entities.artist

import com.aldenor.android.common.BaseInfo
import com.aldenor.android.db.ArtistEntity

class HeaderBlockInfo : BaseInfo {
    var artist: ArtistEntity = ArtistEntity()
}
