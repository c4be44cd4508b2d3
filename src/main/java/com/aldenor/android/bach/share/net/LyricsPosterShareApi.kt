/*
 * Declares the HTTP endpoints behind the lyrics poster feature: font styles, background images,
 * tags and videos are read with GET, a lyrics video record is sent with a form-encoded POST, and
 * an uploader record is fetched per track. Each method's annotations set its path and query or
 * form fields, and its return type is q of the matching response class from this package.
 */
package com.aldenor.android.bach.share.net

import com.bytedance.retrofit2.http.Field
import com.bytedance.retrofit2.http.FieldMap
import com.bytedance.retrofit2.http.FormUrlEncoded
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.POST
import com.bytedance.retrofit2.http.Query

import io.reactivex.q

interface LyricsPosterShareApi {

    companion object

    @GET("/anote/v1/lyric_poster/style")
    fun getFontStyles(): q<LyricsPosterFontStyleResponse>

    /**
     * Backgrounds for one tag; the overload below also sends track_id to the same path.
     */
    @GET("/anote/v1/lyric_poster/image")
    fun getBackgrounds(@Query("tag_id") tagId: String): q<LyricsPosterImageResponse>

    @GET("/anote/v1/lyric_poster/image")
    fun getBackgrounds(@Query("tag_id") tagId: String,
                       @Query("track_id") trackId: String): q<LyricsPosterImageResponse>

    /**
     * tag_category defaults to lyric_poster_image_tag, but the default applies only to Kotlin
     * callers, since no Java overloads are generated.
     */
    @GET("/anote/v1/lyric_poster/tag")
    fun getTags(@Query("tag_category") tagCategory: String = "lyric_poster_image_tag"): q<LyricsPosterTagResponse>

    /**
     * Same pattern as getBackgrounds: tag_id alone, or tag_id plus track_id on the same path.
     */
    @GET("/anote/v1/lyric_poster/video")
    fun getVideos(@Query("tag_id") tagId: String): q<LyricsPosterVideosResponse>

    @GET("/anote/v1/lyric_poster/video")
    fun getVideos(@Query("tag_id") tagId: String,
                  @Query("track_id") trackId: String): q<LyricsPosterVideosResponse>

    /**
     * Each fieldsMap entry becomes its own form field, sent alongside the lyric_info list.
     */
    @FormUrlEncoded
    @POST("/anote/v1/lyric_poster/upload")
    fun syncLyricsVideo(
        @FieldMap fieldsMap: Map<String, String>,
        @Field("lyric_info") lyricsInfo: List<String>
    ): q<LyricsVideoSyncResponse>

    /**
     * Fetches the uploader info for one track_id, read from VideoUploadTokenResponse.uploaderInfo.
     */
    @GET("/anote/v1/video/uploader")
    fun getVideoUploadToken(@Query("track_id") trackId: String): q<VideoUploadTokenResponse>
}
