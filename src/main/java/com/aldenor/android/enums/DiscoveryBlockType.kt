/*
 * The constants are lowercase so their names match the type strings; renaming one breaks the
 * match.
 */
package com.aldenor.android.enums

/**
 * Kinds of discovery blocks; a block's type string is the constant's name.
 */
enum class DiscoveryBlockType {
    album, playlist, track, recommend, ugc_playlist_selection, playlist_channel_selection, artist_suggestion
}
