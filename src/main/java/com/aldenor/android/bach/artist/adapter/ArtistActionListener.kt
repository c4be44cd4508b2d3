/*
 * Callbacks that artist-page views fire when tracks, albums, artists or groups are tapped, when
 * follow state changes and when a track starts or stops; isArtistFollowed alone hands a value back
 * to the view.
 */
package com.aldenor.android.bach.artist.adapter

import com.aldenor.android.common.router.GroupType
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.Track
import com.aldenor.android.entities.ArtistInfo

interface ArtistActionListener {
    fun onTrackClick(track: Track)
    fun onTrackItemClick(track: Track, index: Int)
    fun onAlbumClick(album: AlbumEntity)
    fun onArtistClick(artistId: String)
    fun onGroupClick(groupId: String, group: GroupType)
    fun onFollowChanged(isFollowed: Boolean, artistId: String)
    fun isArtistFollowed(artistInfo: ArtistInfo): Boolean
    fun onTrackStart(trackId: String)
    fun onTrackStop(trackId: String)
}
