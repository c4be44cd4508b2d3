/*
 * Declares the HTTP endpoints for the vibe feed: GET calls fetch a feed page, a vibe's detail and
 * a track's detail from query parameters, and form-encoded POSTs like or unlike vibes. Every call
 * returns q typed by its response class, which the caller subscribes to.
 */
package com.aldenor.android.bach.vibefeed.net

import com.aldenor.android.net.player.TrackDetailResponse
import com.bytedance.retrofit2.http.Field
import com.bytedance.retrofit2.http.FormUrlEncoded
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.POST
import com.bytedance.retrofit2.http.Query
import io.reactivex.q

interface VibeFeedApi {

  @GET("/anote/v1/feed/vibes")
  fun getVibeFeedList(@Query("vibe_id") vId: String): q<VibeFeedResponse>

  @GET("/anote/v1/vibe/detail")
  fun getVibeDetail(@Query("vibe_id") vId: String): q<Any>

  /**
   * Only the three ids must be given; include defaults to track_info and player_ver to 1.
   */
  @GET("/anote/v1/track/detail")
  fun getTrackDetail(@Query("track_id") trackId: String,
      @Query("media_id") mediaId: String,
      @Query("immersion_media_id") immersion_media_id: String,
      @Query("include") include: String? = "track_info",
      @Query("player_ver") playerVer: Int = 1): q<TrackDetailResponse>

  @FormUrlEncoded
  @POST("/anote/v1/me/like/ownerVibe")
  fun sendLike(@Field("vibe_id") vId: String): q<Any>

  @FormUrlEncoded
  @POST("/anote/v1/me/like/ownerVibe/delete")
  fun sendDisLike(@Field("vibe_ids") vIds: List<String>): q<Any>

  companion object
}
