/*
 * Lists the eight block kinds used to lay out artist content.
 */
package com.aldenor.android.bach.artist

enum class ArtistBlockType {
    EMPTY, HEADER, LATEST_ALBUM, LONG_TITLE, SHORT_TITLE, ALBUM, TRACK, ARTISTS
}
