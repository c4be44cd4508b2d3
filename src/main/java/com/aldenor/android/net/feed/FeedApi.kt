/*
 * Declares the feed, chart, discovery and channel endpoints as GET calls, each mapping its Kotlin
 * parameters to named query parameters. Every call but getFeedAlbums declares a typed response
 * class from this package. getFeedAlbums declares b_2<Any>, so its body stays untyped. Kotlin
 * fills in default arguments at the call site, so an omitted channelId reaches the request as an
 * empty string, not as null.
 */
package com.aldenor.android.net.feed

import com.bytedance.retrofit2.b_2
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.Query
import io.reactivex.q

interface FeedApi {
    @GET("/anote/v1/channel")
    fun getFeedChannel(): q<FeedChannelResponse>

    @GET("/anote/v1/feed")
    fun getFeedList(@Query("channel_id") channelId: String? = ""): q<FeedItemsResponse>

    @GET("/anote/v1/track/related")
    fun getSimiliarTracks(@Query("artist_ids") artistIds: String? = "", @Query("track_ids") trackIds: String? = ""): q<FeedItemsResponse>

    @GET("/anote/v1/feed/dailymix")
    fun getDailyMix(@Query("action") action: String? = "", @Query("affiliate_selection") affiliateSelection: Boolean? = false): q<FeedItemsResponse>

    @GET("/anote/v1/feed/album")
    fun getFeedAlbums(): b_2<Any>

    @GET("/anote/v1/feed/song")
    fun getFeedSong(@Query("boost_artist_ids") boostArtistIds: String? = "", @Query("ug_track_gids") ugTrackGids: String? = ""): q<FeedItemsResponse>

    @GET("/anote/v1/chart/detail")
    fun getFeedChart(@Query("channel_id") channelId: String): q<ChartResponse>

    /**
     * action has no default, so every discovery load must name it, while channelId may be left
     * out.
     */
    @GET("/anote/v1/discover")
    fun loadDiscoveryList(@Query("channel_id") channelId: String? = "", @Query("action") action: String): q<DiscoveryListResponse>

    @GET("/anote/v1/discover/topic")
    fun loadDiscoveryTopic(@Query("channel_id") channelId: String? = ""): q<TopicListResponse>

    @GET("/anote/v1/channel_info")
    fun getChannelInfo(@Query("channel_id") channelId: String): q<ChannelResponse>

    companion object FeedApiCompanion
}
