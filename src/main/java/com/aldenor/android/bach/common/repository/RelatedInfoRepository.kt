package com.aldenor.android.bach.common.repository

import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.CommonUtil
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.ArtistInfo
import com.aldenor.android.entities.FeedItemInfo
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.TrackInfo
import com.aldenor.android.enums.DiscoveryBlockType
import com.aldenor.android.net.player.PlayingApi
import com.aldenor.android.net.player.RelatedInfoResponse

class RelatedInfoRepository : BaseRepository() {
    companion object {
        // Log id of the request each loaded item came from, keyed by item id
        private val idToSource = HashMap<String, String>()
    }

    private val playingApi: PlayingApi = ApiFactory.create(PlayingApi::class.java)
    private var sourceId = ""

    fun getRelatedInfo(trackId: String): Request<RelatedInfoBundle> {
        val result = Request<RelatedInfoBundle>()
        val disposable = playingApi.getRelatedInfo(trackId).subscribeOn(ThreadPools.limitScheduler)
            .subscribe({ response ->
                sourceId = response.statusInfo.logId
                result.postSuccess(buildBundle(response))
            }, { throwable ->
                result.postException(null, throwable)
            })
        result.logDisposable(disposable)

        return result
    }

    private fun buildBundle(response: RelatedInfoResponse): RelatedInfoBundle {
        val bundle = RelatedInfoBundle()
        response.artists.forEach {
            if (it != null) {
                addItem(it, bundle.artists)
            }
        }

        response.tracks.forEach {
            if (it != null) {
                addItem(it, bundle.tracks)
            }
        }

        response.trackSets.forEach {
            if (it != null) {
                addItem(it, bundle.trackSets)
            }
        }

        return bundle
    }

    private fun addItem(info: FeedItemInfo, list: ArrayList<BaseInfo>) {
        resolveInfoClass(info)?.let {
            val parsed = CommonUtil.instance.fromJson(info.payload, it)
            if (parsed is BaseInfo) {
                parsed.let { baseInfo ->
                    if (baseInfo is AlbumInfo) {
                        idToSource[baseInfo.id] = sourceId
                        baseInfo.feedReason = info.feedReason
                    } else if (baseInfo is PlaylistInfo) {
                        idToSource[baseInfo.id] = sourceId
                        baseInfo.feedReason = info.feedReason
                    } else if (baseInfo is TrackInfo) {
                        idToSource[baseInfo.id] = sourceId
                        baseInfo.feedReason = info.feedReason
                    } else if (baseInfo is ArtistInfo) {
                        idToSource[baseInfo.id] = sourceId
                    }

                    list.add(baseInfo)
                }
            }
        }
    }

    private fun resolveInfoClass(info: FeedItemInfo): Class<*>? {
        return when {
            info.type == DiscoveryBlockType.album.name -> AlbumInfo::class.java
            info.type == DiscoveryBlockType.playlist.name -> PlaylistInfo::class.java
            info.type == DiscoveryBlockType.track.name -> TrackInfo::class.java
            else -> ArtistInfo::class.java
        }
    }

    class RelatedInfoBundle {
        val tracks: ArrayList<BaseInfo> = arrayListOf()
        val artists: ArrayList<BaseInfo> = arrayListOf()
        val trackSets: ArrayList<BaseInfo> = arrayListOf()

        fun count(): Int {
            return tracks.size + artists.size + trackSets.size
        }
    }

    // Without an id, the log id of the latest request; otherwise the one the item came from
    fun getSourceId(id: String? = null): String? {
        return if (id == null) {
            sourceId
        } else {
            idToSource[id]
        }
    }
}
