/*
 * Lists the kinds of feed rows, whose ordinals run 0 to 7 in declaration order.
 */
package com.aldenor.android.bach.feed

/** 0-Header,1-Topic,2-Playlist,3-Title,4-SongList,5-ArtistList,6-UgcList,7-GenreList
 * **/
enum class FeedItemType {
    HEADER, TOPIC, PLAYLIST, TITLE, SONG_LIST, ARTIST_LIST, UGC_LIST, GENRE_LIST
}
