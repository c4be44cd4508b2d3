/*
 * Declares the playlist HTTP endpoints as annotated interface methods that a Retrofit-style client
 * turns into requests, with each reply typed by its response class in this package. Only the
 * detail call is a GET and sends its arguments in the query string. Every other call is a
 * form-encoded POST that sends its @Field values in the body.
 */
package com.aldenor.android.net.playlist

import com.bytedance.retrofit2.http.Field
import com.bytedance.retrofit2.http.FormUrlEncoded
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.Header
import com.bytedance.retrofit2.http.POST
import com.bytedance.retrofit2.http.Query
import io.reactivex.q

interface PlaylistApi {
    /**
     * Empty, but gives PlaylistApi.Companion as a receiver for extension functions.
     */
    companion object

    /**
     * The detail reply returns maxCursor as an Int, while this takes a String, so passing it back
     * needs conversion.
     */
    @GET("/anote/v1/playlist/detail")
    fun getPlaylistDetail(@Query("playlist_id") playlistId: String, @Query("max_cursor") maxCursor: String): q<PlaylistDetailResponse>

    @FormUrlEncoded
    @POST("/anote/v1/case")
    fun report(@Field("group_id") groupId: String,
               @Field("err") err: String,
               @Field("group_type") groupType: Int? = 0): q<ReportResponse>

    @FormUrlEncoded
    @POST("/anote/v1/me/collection/playlist")
    fun collectPlayList(@Field("playlist_id") playlistId: String): q<CollectPlaylistResponse>

    @FormUrlEncoded
    @POST("/anote/v1/me/collection/playlist/delete")
    fun unCollectPlayList(@Field("playlist_ids") playlistId: String): q<UnCollectPlaylistResponse>

    @FormUrlEncoded
    @POST("/anote/v1/me/playlist")
    fun createPlaylist(@Field("name") name: String, @Field("is_public") isPublic: Boolean,
                       @Header("x-anote-request-id") requestId: String): q<CreatePlaylistResponse>

    @FormUrlEncoded
    @POST("/anote/v1/me/playlist/info")
    fun updatePlaylist(@Field("playlist_id") playlistId: String, @Field("name") name: String,
                       @Field("description") description: String, @Field("is_public") isPublic: Boolean): q<UpdatePlaylistResponse>


    /**
     * Same path as updatePlaylist, but it adds a picture field.
     */
    @FormUrlEncoded
    @POST("/anote/v1/me/playlist/info")
    fun updatePlaylistWithCover(@Field("playlist_id") playlistId: String,
                                @Field("name") name: String,
                                @Field("description") description: String,
                                @Field("is_public") isPublic: Boolean,
                                @Field("picture") picture: String): q<UpdatePlaylistResponse>

    @FormUrlEncoded
    @POST("/anote/v1/me/playlist/delete")
    fun deletePlaylist(@Field("playlist_ids") playlistId: String): q<DeletePlaylistResponse>

    @FormUrlEncoded
    @POST("/anote/v1/me/playlist/edit")
    fun editTracks(@Field("playlist_id") playlistId: String, @Field("delete_track_ids") deleteTrackIds: String?, @Field("sort_track_ids") sortTrackIds: String?): q<EditTracksResponse>

    @FormUrlEncoded
    @POST("/anote/v1/me/playlist/track/append")
    fun addTrackToPlaylist(@Field("track_ids") trackIds: String, @Field("playlist_id") playlistId: String): q<AddTrackResponse>

    @FormUrlEncoded
    @POST("/anote/v1/me/playlist/track/delete")
    fun deleteTracks(@Field("playlist_id") playlistId: String, @Field("track_ids") trackIds: String): q<Any>

    @FormUrlEncoded
    @POST("/anote/v1/me/playlist/cover")
    fun uploadPlaylistCover(@Field("playlist_id") playlistId: String, @Field("picture") picture: String): q<UploadPlaylistCoverResponse>
}
