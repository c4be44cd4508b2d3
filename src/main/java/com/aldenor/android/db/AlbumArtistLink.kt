/*
 * Room entity for the album_artist join table; the composite primary key lets each album and
 * artist id pair appear only once.
 */
package com.aldenor.android.db

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity

@Entity(
        tableName = "album_artist",
        primaryKeys = ["album_id", "artist_id"]
)
class AlbumArtistLink {

    @ColumnInfo(name = "album_id")
    var albumId: String = ""

    @ColumnInfo(name = "artist_id")
    var artistId: String = ""
}
