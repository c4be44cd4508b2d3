/*
 * Declares the user's library calls: reading recently played items, collections, playlists and
 * activity, and adding to or deleting from recently played. Reads use GET with query parameters.
 * The writes are form-encoded POSTs whose @Field values travel in the request body. deleteActivity
 * uses DELETE with a query parameter.
 */
package com.aldenor.android.net.mymusic

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.net.user.ActivityResponse
import com.aldenor.android.net.user.DeleteActivityResponse
import com.bytedance.retrofit2.http.DELETE
import com.bytedance.retrofit2.http.Field
import com.bytedance.retrofit2.http.FormUrlEncoded
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.POST
import com.bytedance.retrofit2.http.Query
import io.reactivex.q

interface AccountApi {

    @GET("/anote/v1/me/recently-played")
    fun recentlyPlayed(): q<TrackListResponse>

    @GET("/anote/v1/me/collection/artist")
    fun artistList(): q<ArtistListResponse>

    /**
     * cursor has no default, so even the first page must pass a value; no other collection call
     * here pages by cursor.
     */
    @GET("/anote/v1/me/collection/playlist")
    fun loadFavoritePlaylist(@Query("cursor") cursor: String): q<PlaylistListResponse>

    @GET("/anote/v1/me/collection/album")
    fun loadFavoriteAlbums(): q<AlbumListResponse>

    @GET("/anote/v1/me/collection/track")
    fun loadFavoriteTrackList(): q<TrackListResponse>

    @GET("/anote/v1/me/recently-played/album")
    fun loadRecentlyPlayedAlbum(): q<AlbumListResponse>

    @GET("/anote/v1/me/recently-played/playlist")
    fun loadRecentlyPlayedPlaylist(): q<PlaylistListResponse>

    /**
     * The fully qualified name selects the PlaylistListResponse from the playlist package, not the
     * same-named class in this package used by the other playlist calls.
     */
    @GET("/anote/v1/me/playlist")
    fun getAllPlaylist(): q<com.aldenor.android.net.playlist.PlaylistListResponse>

    @FormUrlEncoded
    @POST("/anote/v1/me/recently-played")
    fun addTrackToRecentlyPlayed(@Field("track_id") trackId: String): q<AddToRecentResponse>

    @FormUrlEncoded
    @POST("/anote/v1/me/recently-played/playlist")
    fun addPlaylistToRecentlyPlayed(@Field("playlist_id") playlistId: String): q<BaseResponse>

    @FormUrlEncoded
    @POST("/anote/v1/me/recently-played/album")
    fun addAlbumToRecentlyPlayed(@Field("album_id") albumId: String): q<BaseResponse>

    @FormUrlEncoded
    @POST("/anote/v1/me/recently-played/delete")
    fun deleteTrackFromRecentlyPlayed(@Field("track_ids") trackIds: String): q<BaseResponse>

    @GET("/anote/v1/me/activity")
    fun getActivities(): q<ActivityResponse>

    /**
     * Overload that adds max_cursor; the no-argument form above leaves it out.
     */
    @GET("/anote/v1/me/activity")
    fun getActivities(@Query("max_cursor") maxCursor: String): q<ActivityResponse>

    @DELETE("/anote/v1/me/activity")
    fun deleteActivity(@Query("activity_id") activityId: String): q<DeleteActivityResponse>

    companion object AccountApiCompanion
}
