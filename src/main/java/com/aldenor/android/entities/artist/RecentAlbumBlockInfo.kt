/*
 * BaseInfo item holding one AlbumEntity, which starts as a new instance, the same shape as
 * AlbumBlockInfo.
 */
package com.aldenor.android.entities.artist

import com.aldenor.android.common.BaseInfo
import com.aldenor.android.db.AlbumEntity

class RecentAlbumBlockInfo : BaseInfo {
    var album: AlbumEntity = AlbumEntity()
}
