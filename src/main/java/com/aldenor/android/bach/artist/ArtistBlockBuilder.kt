/*
 * Turns an ArtistEntity into the ordered list of display blocks for an artist page. The order is
 * the header, the first single, a title with up to five hot tracks, a title with up to four
 * albums, and then recommended artists; each section after the header appears only when its source
 * list is non-empty. One list is cleared and refilled on every call. fillPlaceholders pads the
 * entity's lists with empty items, so that a later build yields a full page layout before real
 * data arrives.
 */
package com.aldenor.android.bach.artist

import android.content.Context
import com.aldenor.android.bach.R
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.entities.artist.AlbumBlockInfo
import com.aldenor.android.entities.artist.HeaderBlockInfo
import com.aldenor.android.entities.artist.LongTitleBlockInfo
import com.aldenor.android.entities.artist.RecentAlbumBlockInfo
import com.aldenor.android.entities.artist.RecommendArtistBlockInfo
import com.aldenor.android.entities.artist.TitleBlockInfo
import com.aldenor.android.entities.artist.TrackBlockInfo

class ArtistBlockBuilder(private val context: Context) {
    /**
     * Shared across calls: buildBlocks returns this same list, so a list returned earlier is
     * cleared and refilled by the next build.
     */
    private val blocks = ArrayList<BaseInfo>()

    fun buildBlocks(artist: ArtistEntity): ArrayList<BaseInfo> {
        blocks.clear()

        val headerBlockInfo = HeaderBlockInfo()
        headerBlockInfo.artist = artist
        blocks.add(headerBlockInfo)

        if (artist.singles.size > 0) {
            val blockInfo = RecentAlbumBlockInfo()
            // Only the first single is shown, however many the artist has.
            blockInfo.album = artist.singles.first()
            blocks.add(blockInfo)
        }

        if (artist.tracks.isNotEmpty()) {
            // The enum ordinal serves as the block type.
            with(LongTitleBlockInfo(ArtistBlockType.TRACK.ordinal, artist.artistId)) {
                title = context.getString(R.string.artist_title_hot_song)
                // The "see all" text uses trackCount rather than the list size, so it can report
                // more songs than the five shown.
                moreText = String.format(context.getString(R.string.artist_content_see_all_songs), artist.trackCount)
                blocks.add(this)
            }

            // Indices are 1-based: with seven tracks, blocks numbered 1 to 5 are added.
            var i = 1
            artist.tracks.take(5).forEach {
                val blockInfo = TrackBlockInfo()
                blockInfo.track = it
                blockInfo.index = i
                blocks.add(blockInfo)
                ++i
            }
        }

        if (artist.albums.isNotEmpty()) {
            with(LongTitleBlockInfo(ArtistBlockType.ALBUM.ordinal, artist.artistId)) {
                title = context.getString(R.string.artist_title_albums)
                moreText = String.format(context.getString(R.string.artist_content_see_all_albums), artist.albumCount)
                blocks.add(this)
            }

            artist.albums.take(4).forEach {
                val blockInfo = AlbumBlockInfo()
                blockInfo.album = it
                blocks.add(blockInfo)
            }
        }

        if (artist.similarArtists.isNotEmpty()) {
            // This title is a literal string, not a resource, so it is not localized.
            blocks.add(TitleBlockInfo().apply { title = "Recommend Artist" })
            blocks.add(RecommendArtistBlockInfo().apply {
                // The artist itself is filtered out, but the block is still added; if the only
                // similar artist is the artist itself, it ends up empty.
                recommendArtist.addAll(
                    artist.similarArtists.filter { it.id != artist.artistId }
                )
            })
        }

        return blocks
    }

    /**
     * The placeholders are appended to the entity's own lists, not put in place of them. With
     * empty lists, a later buildBlocks gives the header, one single, a track title with five empty
     * tracks, and an album title with four empty albums.
     */
    fun fillPlaceholders(artist: ArtistEntity) {
        artist.tracks.add(Track())
        artist.tracks.add(Track())
        artist.tracks.add(Track())
        artist.tracks.add(Track())
        artist.tracks.add(Track())


        artist.albums.add(AlbumEntity())
        artist.albums.add(AlbumEntity())
        artist.albums.add(AlbumEntity())
        artist.albums.add(AlbumEntity())

        artist.singles.add(AlbumEntity())
    }

    companion object {
    }
}
