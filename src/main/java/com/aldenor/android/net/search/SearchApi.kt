/*
 * Declares the search endpoints as annotated interface methods: hot words, suggestions, a combined
 * search, and separate searches for albums, tracks, artists, playlists and users. Each Query
 * annotation becomes a URL query parameter, and every method that takes a keyword sends it as q.
 * The single-type searches also take a cursor and a search_id, while the combined search takes
 * only search_id. Each method returns a q of its matching response class.
 */
package com.aldenor.android.net.search

import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.Query

import io.reactivex.q

interface SearchApi {

    /**
     * A named companion that declares no members of its own here.
     */
    companion object Singleton

    @GET("/anote/v1/hot_search")
    fun getHotWords(): q<SearchHotResponse>

    @GET("/anote/v1/sug")
    fun getSuggestion(@Query("q") keyword: String): q<SuggestionResponse>


    @GET("/anote/v1/all/search")
    fun getSearchAll(@Query("q") keyword: String,
                     @Query("search_id") searchId: String): q<SearchAllResponse>

    @GET("/anote/v1/album/search")
    fun getSearchAlbums(@Query("q") keyword: String,
                        @Query("cursor") cursor: String,
                        @Query("search_id") searchId: String): q<AlbumSearchResponse>

    @GET("/anote/v1/track/search")
    fun getSearchTracks(@Query("q") keyword: String,
                        @Query("cursor") cursor: String,
                        @Query("search_id") searchId: String): q<TrackSearchResponse>

    @GET("/anote/v1/artist/search")
    fun getSearchArtists(@Query("q") keyword: String,
                         @Query("cursor") cursor: String,
                         @Query("search_id") searchId: String): q<ArtistSearchResponse>

    @GET("/anote/v1/playlist/search")
    fun getSearchPlaylists(@Query("q") keyword: String,
                           @Query("cursor") cursor: String,
                           @Query("search_id") searchId: String): q<PlaylistSearchResponse>

    @GET("/anote/v1/user/search")
    fun getSearchUser(@Query("q") keyword: String,
                          @Query("cursor") cursor: String,
                          @Query("search_id") searchId: String): q<UserSearchResponse>
}
