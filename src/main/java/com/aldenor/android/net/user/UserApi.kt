/*
 * Declares user endpoints that return RxJava Singles: another user's profile, collected tracks and
 * their images, activity, playlists, music tags, recommended backgrounds, and the profile update.
 * Paged calls take a cursor string, and the activity call also has an overload that sends no
 * cursor at all.
 */
package com.aldenor.android.net.user

import com.aldenor.android.net.mymusic.TrackListResponse
import com.aldenor.android.net.playlist.PlaylistListResponse
import com.bytedance.retrofit2.http.FieldMap
import com.bytedance.retrofit2.http.FormUrlEncoded
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.POST
import com.bytedance.retrofit2.http.Query
import io.reactivex.Single

/** Endpoints about any user by id, the tag and background choices, and the own profile update. */
interface UserApi {
    /**
     * Reuses MyInfoResponse, the same shape as the signed-in user's own info.
     */
    @GET("/anote/v1/user")
    fun getUserInfo(@Query("user_id") uid: String): Single<MyInfoResponse>

    @GET("/anote/v1/user/collection/track/image")
    fun getUserCollectionTrackImages(@Query("user_id") uid: String): Single<TrackImagesResponse>

    @GET("/anote/v1/user/collection/track")
    fun getUserCollectionTracks(@Query("user_id") uid: String): Single<TrackListResponse>

    /**
     * Sends only user_id, with no cursor parameter.
     */
    @GET("/anote/v1/user/activity")
    fun getUserActivity(@Query("user_id") uid: String): Single<ActivityResponse>

    /**
     * Hits the same path with a cursor added, for the pages after the first.
     */
    @GET("/anote/v1/user/activity")
    fun getUserActivity(@Query("user_id") uid: String, @Query("cursor") cursor: String): Single<ActivityResponse>

    /**
     * Both playlist calls answer with PlaylistListResponse, whether the playlists are the user's
     * own or collected.
     */
    @GET("/anote/v1/user/playlist")
    fun getUserPlaylist(@Query("user_id") uid: String, @Query("cursor") cursor: String): Single<PlaylistListResponse>

    @GET("/anote/v1/user/collection/playlist")
    fun getUserCollectionPlaylist(@Query("user_id") uid: String, @Query("cursor") cursor: String): Single<PlaylistListResponse>

    @GET("/anote/v1/music_tag")
    fun getMusicTags(): Single<MusicTagsResponse>

    @GET("/anote/v1/me/background/recommend")
    fun loadRecommendImages(): Single<RecommendImagesResponse>

    /** Sends only the fields given: nickname, avatar/bg_image (base64), bg_image_url, tag_ids, gender. */
    @FormUrlEncoded
    @POST("/anote/v1/me/info")
    fun updateUserInfo(@FieldMap fields: Map<String, String>): Single<UpdateUserInfoResponse>
}
