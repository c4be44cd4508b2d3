/*
 * Declares two GETs: the artists to choose from, answered by ArtistsResponse, and recommended
 * tracks, answered by the feed's FeedItemsResponse.
 */
package com.aldenor.android.net.tastebuilder

import com.aldenor.android.net.feed.FeedItemsResponse
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.Query
import io.reactivex.q

/**
 * The taste builder's calls: the artists to choose from, and the songs recommended for the chosen
 * ones (the feed's song endpoint, boost artist ids sent as "[a, b]").
 */
interface TasteBuilderApi {
    @GET("/anote/v1/taste_builder/artist")
    fun getArtistList(): q<ArtistsResponse>

    /**
     * The caller formats the id list into one string, and this call sends that string unchanged.
     */
    @GET("/anote/v1/feed/song")
    fun getRecommendTracks(@Query("boost_artist_ids") artistIds: String): q<FeedItemsResponse>
}
