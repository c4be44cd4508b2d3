package com.aldenor.android.bach.common.repository

import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.db.fillFromTrackInfo
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.Track
import com.aldenor.android.net.album.AlbumApi
import android.arch.lifecycle.j
import io.reactivex.Observable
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

    /** The album as the pages share it (cached by id). */
    fun getAlbum(albumId: String): j<AlbumEntity> = getAlbumLiveData(albumId)

    /**
     * Fetches the album into [getAlbum]'s cache; without [needUpdateCache] an album already cached
     * with its tracks is kept and nothing is fetched.
     */
    fun fetchAlbum(albumId: String, needUpdateCache: Boolean): Request<AlbumEntity> {
        val cached = getAlbum(albumId).a()
        if (!needUpdateCache && cached != null && cached.tracks.isNotEmpty()) {
            return Request<AlbumEntity>().also { it.postSuccess(cached) }
        }
        return fetchAlbumDetail(albumId).also {
            it.addObserver(object : RequestObserver<AlbumEntity>() {
                override fun onResult(result: AlbumEntity?, error: ErrorCode) {
                    if (result != null) getAlbum(albumId).a(result)
                }
            })
        }
    }

    /** Adds the album to the user's collection; the collected album's id number. */
    fun collectAlbum(albumId: String): Observable<Long> =
        albumApi.collectAlbum(albumId).map { it.collectedAlbum }.subscribeOn(ThreadPools.limitScheduler)

    /** Removes the album from the user's collection; the removed ids' numbers. */
    fun cancelCollectAlbum(albumId: String): Observable<ArrayList<Long>> =
        albumApi.uncollectAlbum("[$albumId]").map { it.deletedAlbums }.subscribeOn(ThreadPools.limitScheduler)
}
