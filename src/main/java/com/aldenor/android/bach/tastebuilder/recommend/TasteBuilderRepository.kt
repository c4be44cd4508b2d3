/*
 * Loads taste-builder artists and recommended tracks through TasteBuilderApi and hands each back
 * as a Request that fills in later. Both fetch methods create an empty Request and subscribe the
 * API call on ThreadPools.limitScheduler. They pass it a success consumer and an error consumer
 * bound to that same request, then log the disposable on the request before returning it. The
 * track fetch first maps the response through toTracks, which uses resolveInfoType to pick a
 * payload class for each feed item and keeps only track payloads.
 */
package com.aldenor.android.bach.tastebuilder.recommend

import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.db.fillFromTrackInfo
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.CommonUtil
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.Track
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.BoostArtist
import com.aldenor.android.entities.FeedItemInfo
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.TrackInfo
import com.aldenor.android.enums.DiscoveryBlockType
import com.aldenor.android.net.tastebuilder.TasteBuilderApi
import com.bytedance.framwork.core.b.e

class TasteBuilderRepository : BaseRepository() {
    private val api: TasteBuilderApi = ApiFactory.create(TasteBuilderApi::class.java)

    fun fetchArtists(): Request<ArrayList<BoostArtist>> {
        val result = Request<ArrayList<BoostArtist>>()
        val observable = api.getArtistList()
                .subscribeOn(ThreadPools.limitScheduler)
                .subscribe(ArtistsSuccessConsumer(result), ArtistsErrorConsumer(result))
        result.logDisposable(observable)
        return result
    }

    fun fetchRecommendTracks(artistIds: List<String>): Request<ArrayList<Track>> {
        val result = Request<ArrayList<Track>>()
        // The list's toString form, such as [a1, a2], is sent as one string; an empty string is
        // sent instead when e.a accepts the list.
        val ids = if (e.a(artistIds)) "" else artistIds.toString()
        val observable = api.getRecommendTracks(ids)
                .map {
                    // Setting the log id inside map stores it on the request before
                    // TracksSuccessConsumer posts the tracks.
                    result.logId = it.statusInfo.logId
                    toTracks(it.items)
                }.subscribeOn(ThreadPools.limitScheduler)
                .subscribe(TracksSuccessConsumer(result), TracksErrorConsumer(result))
        result.logDisposable(observable)
        return result
    }

    private fun toTracks(infos: ArrayList<FeedItemInfo>): ArrayList<Track> {
        val tracks = ArrayList<Track>()
        // Every known payload type is parsed, but only track payloads end up in the result.
        infos.filterNotNull().forEach { item ->
            val infoType = resolveInfoType(item)
            infoType?.let {
                val info = CommonUtil.fromJson(item.payload, infoType)
                // Items whose payload fromJson turns into null are skipped without error.
                info?.run {
                    if (this is TrackInfo) {
                        val track = Track()
                        track.fillFromTrackInfo(this)
                        tracks.add(track)
                    }
                }
            }
        }
        return tracks
    }

    private fun resolveInfoType(info: FeedItemInfo): Class<*>? {
        val type = info.type
        // Types are compared with enum names, so "track" maps to TrackInfo; any other string
        // returns null and its item is dropped.
        return when {
            type == DiscoveryBlockType.album.name -> AlbumInfo::class.java
            type == DiscoveryBlockType.playlist.name -> PlaylistInfo::class.java
            type == DiscoveryBlockType.track.name -> TrackInfo::class.java
            else -> null
        }
    }
}
