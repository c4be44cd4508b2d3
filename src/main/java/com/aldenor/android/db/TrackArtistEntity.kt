/*
 * Room join row linking a track to an artist, keyed by both ids together.
 */
package com.aldenor.android.db

import android.arch.persistence.room.Entity

@Entity(primaryKeys = ["trackId", "artistId"],
        tableName = "track_artist")
class TrackArtistEntity {
    var trackId: String = ""

    var artistId: String = ""
}
