package com.aldenor.android.bach.common.repository

import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.db.fillFromTrackInfo
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.Track
import com.aldenor.android.net.album.AlbumApi
import io.reactivex.functions.Consumer

/**
 * An album with its tracks, fetched from the server.
 */
class AlbumRepository : BaseRepository() {
    private val albumApi = ApiFactory.create<AlbumApi>(AlbumApi::class.java)

    fun fetchAlbumDetail(albumId: String): Request<AlbumEntity> {
        val result = Request<AlbumEntity>()
        val disposable = albumApi.getAlbumDetail(albumId)
            .map { response ->
                result.logId = response.statusInfo.logId
                val album = AlbumEntity()
                album.updateFromAlbumInfo(response.album, response.album.shareUrl)
                response.tracks.forEach { album.tracks.add(Track().apply { fillFromTrackInfo(it) }) }
                album
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe(Consumer<AlbumEntity> { result.postSuccess(it) },
                Consumer<Throwable> { result.postException(null, it) })
        result.logDisposable(disposable)
        return result
    }
}
