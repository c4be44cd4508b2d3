/*
 * Declares the artist endpoints: detail, paged hot tracks and albums, and adding an artist to or
 * removing it from the collection. The paged calls take a cursor, and their responses carry
 * maxCursor and hasMore.
 */
package com.aldenor.android.net.artist

import com.bytedance.retrofit2.http.Field
import com.bytedance.retrofit2.http.FormUrlEncoded
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.POST
import com.bytedance.retrofit2.http.Query
import io.reactivex.q

/**
 * The artist page's calls and the follow (collect) of an artist, as ArtistRepository makes them.
 */
interface ArtistApi {
    @GET("/anote/v1/artist/detail")
    fun getArtistDetail(@Query("artist_id") artistId: String): q<ArtistDetailResponse>

    /**
     * The default of 20 applies only when a Kotlin caller omits count; Java callers must pass it
     * explicitly.
     */
    @GET("/anote/v1/artist/hot_tracks")
    fun getArtistHotTracks(@Query("artist_id") artistId: String, @Query("cursor") cursor: String,
                           @Query("count") count: Int? = 20): q<ArtistHotTracksResponse>

    /**
     * Sends no count, so the page size is left to the server.
     */
    @GET("/anote/v1/artist/albums")
    fun getArtistAlbums(@Query("artist_id") artistId: String, @Query("cursor") cursor: String): q<ArtistAlbumsResponse>

    @FormUrlEncoded
    @POST("/anote/v1/me/collection/artist")
    fun collectArtist(@Field("artist_id") artistId: String): q<CollectArtistResponse>

    /**
     * Several ids travel joined in one string, as BaseRepository.joinIds makes it.
     */
    @FormUrlEncoded
    @POST("/anote/v1/me/collection/artist/delete")
    fun uncollectArtist(@Field("artist_ids") artistIds: String): q<UnCollectArtistResponse>
}
