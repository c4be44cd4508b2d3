/*
 * Holds one page of track and artist results, with nullable lists, hasMore flag and cursor.
 */
package com.aldenor.android.bach.search.model

import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.Track

data class TrackResult(
        val tracks: ArrayList<Track>?,
        val artists: ArrayList<ArtistEntity>?,
        val hasMore: Boolean,
        val cursor: String
)
