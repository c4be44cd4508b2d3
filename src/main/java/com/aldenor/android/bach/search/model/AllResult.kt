/*
 * Collects one combined search response grouped by entity kind. Every list starts empty and every
 * hasMore flag starts false, so a partly filled response is still valid. The flags are var, unlike
 * the lists, so they can be set after construction without copying the object.
 */
package com.aldenor.android.bach.search.model

import com.aldenor.android.common.BaseInfo
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.db.User

data class AllResult(
        val tracks: ArrayList<Track> = ArrayList(0),
        val users: ArrayList<User> = ArrayList(0),
        val playlists: ArrayList<PlaylistEntity> = ArrayList(0),
        val albums: ArrayList<AlbumEntity> = ArrayList(0),
        val artists: ArrayList<ArtistEntity> = ArrayList(0),
        val topItems: ArrayList<BaseInfo> = ArrayList(0),
        var hasMoreTracks: Boolean = false,
        var hasMoreUsers: Boolean = false,
        var hasMoreAlbums: Boolean = false,
        var hasMoreArtists: Boolean = false,
        var hasMorePlaylists: Boolean = false
)
