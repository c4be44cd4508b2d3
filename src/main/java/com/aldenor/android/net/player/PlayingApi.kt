/*
 * Declares the player HTTP endpoints as an interface, which the retrofit2 library turns into calls
 * from the annotations. GET methods send their arguments as URL query parameters, and
 * FormUrlEncoded POST methods send them as form fields. Every method except trackShared is typed
 * to a response class from this package, wrapped in q.
 */
package com.aldenor.android.net.player

import com.bytedance.retrofit2.http.Field
import com.bytedance.retrofit2.http.FormUrlEncoded
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.POST
import com.bytedance.retrofit2.http.Query

import io.reactivex.q

interface PlayingApi {
    @GET("/anote/v1/player")
    fun loadPlayerInfo(@Query("media_id") mediaId: String): q<PlayerInfoResponse>

    /**
     * Kotlin callers may leave out include and playerVer, which then send track_info and 1.
     */
    @GET("/anote/v1/track/detail")
    fun getTrackDetail(@Query("track_id") trackId: String,
                       @Query("media_id") mediaId: String,
                       @Query("immersion_media_id") immersionIdStr: String,
                       @Query("include") include: String? = "track_info",
                       @Query("player_ver") playerVer: Int = 1): q<TrackDetailResponse>

    @GET("/anote/v1/feed/related")
    fun getRelatedInfo(@Query("track_id") trackId: String): q<RelatedInfoResponse>

    /**
     * All played ids go in one track_ids string.
     */
    @FormUrlEncoded
    @POST("/anote/v1/count/track_played")
    fun trackPlayed(@Field("track_ids") trackIds: String): q<TrackPlayedResponse>

    @FormUrlEncoded
    @POST("/anote/v1/count/track_shared")
    fun trackShared(@Field("track_ids") trackIds: String): q<Any>

    /**
     * The langs vararg arrives as one array bound to the langs query key.
     */
    @GET("/anote/v1/lyric")
    fun getTrackLyric(@Query("track_id") trackId: String,
                      @Query("langs") vararg langs: String): q<TrackLyricResponse>

    @GET("/anote/v1/track/stats")
    fun getTrackStats(@Query("track_id") trackId: String): q<TrackStatsResponse>

    /**
     * This shares its path with collectTracks but sends a single track_id and expects
     * CollectTrackResponse.
     */
    @FormUrlEncoded
    @POST("/anote/v1/me/collection/track")
    fun collectTrack(@Field("track_id") trackId: String): q<CollectTrackResponse>

    @FormUrlEncoded
    @POST("/anote/v1/me/collection/track")
    fun collectTracks(@Field("track_ids") trackIds: String): q<CollectTracksResponse>

    /**
     * Removal uses its own delete path and takes ids in one track_ids string.
     */
    @FormUrlEncoded
    @POST("/anote/v1/me/collection/track/delete")
    fun unCollectTrack(@Field("track_ids") trackIds: String): q<UnCollectTrackResponse>

    /**
     * POST uploads downloaded_tracks and GET reads the same path, and both parse MyUsageResponse.
     */
    @FormUrlEncoded
    @POST("/anote/v1/me/usage")
    fun uploadMyUsage(@Field("downloaded_tracks") downloadedTracks: String): q<MyUsageResponse>

    @GET("/anote/v1/me/usage")
    fun getMyUsage(): q<MyUsageResponse>

    /**
     * Lyric feedback is posted to the generic case path as a group id, a group type and an err
     * text.
     */
    @FormUrlEncoded
    @POST("/anote/v1/case")
    fun lyricFeedback(@Field("group_id") groupId: String,
                      @Field("group_type") groupType: Int,
                      @Field("err") err: String): q<LyricFeedbackResponse>

    companion object
}
