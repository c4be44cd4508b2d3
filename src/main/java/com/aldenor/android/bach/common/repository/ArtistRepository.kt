/*
 * Loads artist detail, hot tracks and albums from ArtistApi with RxJava and merges the results
 * into a per-artist LiveData entity obtained from getArtistLiveData. Loaders hand callers a
 * Request that carries a success value or an exception, while the list contents themselves reach
 * observers through that LiveData. The paging methods reuse the cached entity, or query it when
 * none is cached, and then append to it or reset it according to the cursor. Collect and uncollect
 * change the LiveData right away, and only after the server replies do they update the DAO links,
 * LiveDataCache and the user's counters.
 */
package com.aldenor.android.bach.common.repository

import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.db.fillFromTrackInfo
import com.aldenor.android.common.LiveDataCache
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.extensions.mutate
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.net.artist.ArtistApi
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class ArtistRepository : BaseRepository() {
    private var lastCursor = ""
    /**
     * Overwritten by loadArtistDetail and loadHotTracks with each response's statusInfo.logId, so
     * it holds the value from whichever of those responses was mapped last.
     */
    var logId = ""
    /**
     * Get artist detail.
     */
    fun loadArtistDetail(artistId: String): Request<ArtistEntity> {
        val request = Request<ArtistEntity>()
        val waitQuery = artistApi.getArtistDetail(artistId)
        val liveData = getArtistLiveData(artistId)
        // The cached entity is mutated in place and then set back into the LiveData, so any
        // earlier holder of that object sees its lists change.
        val artist = liveData.value ?: ArtistEntity()
        // The request runs on limitScheduler, the mapping, including saveTrackInfo and saveAlbums,
        // runs on ioScheduler, and results arrive on the main thread where the LiveData is set.
        val diposable = waitQuery.subscribeOn(ThreadPools.limitScheduler)
                .observeOn(ThreadPools.ioScheduler)
                .map {
                    logId = it.statusInfo.logId
                    artist.extra1 = ""
                    artist.bindArtistInfo(it.artistInfo)
                    // Each list is cleared before it is refilled, so repeated loads replace the
                    // contents rather than accumulate them.
                    artist.tracks.clear()
                    for (info in it.hotTracks) {
                        val track = saveTrackInfo(info)
                        artist.tracks.add(track)
                    }

                    val albums = mutableListOf<AlbumEntity>()
                    artist.singles.clear()
                    // A latestAlbum with an empty id counts as absent; when present it goes into
                    // singles and into the saved list, but not into artist.albums.
                    if (it.latestAlbum.id.isNotEmpty()) {
                        val single = AlbumEntity()
                        single.updateFromAlbumInfo(it.latestAlbum, single.shareUrl)
                        artist.singles.add(single)
                        albums.add(single)
                    }
                    artist.albums.clear()
                    for (info in it.recentAlbums) {
                        val album = AlbumEntity()
                        album.updateFromAlbumInfo(info, info.shareUrl)
                        albums.add(album)
                        artist.albums.add(album)
                    }
                    // Saves the latest single and the recent albums together; for example, one
                    // latest album and three recent ones give four albums in a single call.
                    saveAlbums(albums)
                    artist.similarArtists.clear()
                    artist.similarArtists.addAll(it.similarArtists)
                    artist
                }.observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            {
                // The LiveData is updated before the request reports success, so request observers
                // can read the filled entity.
                liveData.value = it
                request.postSuccess(it)
            },
            {
                request.postException(null, it)
            }
        )
        request.logDisposable(diposable)
        return request
    }

    /**
     * Load default hot tracks.
     */
    fun loadHotTracks(artistId: String, count: Int): Request<List<com.aldenor.android.db.Track>> {
        val request = Request<List<com.aldenor.android.db.Track>>()
        // Fetches the first page (empty cursor) with an explicit count; with no schedulers set,
        // this chain runs on whatever thread the API observable uses, and the tracks are returned
        // without being cached or saved.
        val waitQuery = artistApi.getArtistHotTracks(artistId, "", count)
        val disposable = waitQuery
            .map {
                request.logId = it.statusInfo.logId
                logId = it.statusInfo.logId
                val list = mutableListOf<Track>()
                for (info in it.hotTracks) {
                    val track = Track()
                    track.fillFromTrackInfo(info)
                    list.add(track)
                }
                list
            }
            .subscribe(
            {
                request.postSuccess(it)
            },
            {
                request.postException(null, it)
            }
        )
        request.logDisposable(disposable)
        return request
    }

    /**
     * Load next page of tracks, or reload of tracks.
     */
    fun loadHotTracksPage(
        artistId: String,
        cursor: String
    ): Request<Pair<String, Boolean>> {
        // The Pair returned carries the next cursor and the hasMore flag, while the tracks
        // themselves are published through the artist LiveData.
        val request = Request<Pair<String, Boolean>>()
        val liveData = getArtistLiveData(artistId)
        val artist = liveData.value

        // With no cached artist, this emits the queried one, or a blank ArtistEntity when the
        // query finds nothing; a query error falls back to a single blank entity instead of
        // failing the request.
        val source = artist?.let {
            Observable.just<ArtistEntity>(it)
        } ?: run {
            getArtistQuery(artistId)
                .map {
                    liveData.value = it
                    it
                }.toFlowable().defaultIfEmpty(ArtistEntity())
                .onErrorReturnItem(ArtistEntity())
                .toObservable()
        }
        // The subscribeOn below covers the whole chain, including the fallback artist query.
        val diposable = source
            .flatMap { artist ->
                val waitQuery = artistApi.getArtistHotTracks(artistId, cursor)
                waitQuery
                .map {
                    // An empty cursor means a first page or reload: clear, then append. With 20
                    // tracks on the first page and 20 on the next cursor, the list holds 40.
                    if (cursor.isEmpty()) {
                        artist.tracks.clear()
                    }
                    for (info in it.hotTracks) {
                        val track = Track()
                        track.fillFromTrackInfo(info)
                        artist.tracks.add(track)
                    }
                    request.postSuccess(Pair(it.maxCursor, it.hasMore))
                    artist
                }
            }
        .subscribeOn(ThreadPools.limitScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        liveData.value = it
                    },
                    {
                        request.postException(null, it)
                    }
                )
        request.logDisposable(diposable)
        return request
    }

    /**
     * Pages the artist's albums exactly as loadHotTracksPage pages tracks; an empty cursor resets
     * artist.albums, and each album gets an empty share URL.
     */
    fun loadAlbumsPage(
        artistId: String,
        cursor: String
    ): Request<Pair<String, Boolean>> {
        val request = Request<Pair<String, Boolean>>()
        val liveData = getArtistLiveData(artistId)
        val artist = liveData.value

        // Same fallback as the track paging: a blank ArtistEntity is emitted only when the query
        // finds nothing, and a failed query yields a blank entity rather than an error.
        val source = artist?.let {
            Observable.just<ArtistEntity>(it)
        } ?: run {
            getArtistQuery(artistId)
                .map {
                    liveData.value = it
                    it
                }.toFlowable().defaultIfEmpty(ArtistEntity())
                .onErrorReturnItem(ArtistEntity())
                .toObservable()
        }
        val diposable = source
                .flatMap { artist ->
                    val waitQuery = artistApi.getArtistAlbums(artistId, cursor)
                    waitQuery
                            .map {
                                if (cursor.isEmpty()) {
                                    artist.albums.clear()
                                }
                                for (info in it.albums) {
                                    val album = AlbumEntity()
                                    album.updateFromAlbumInfo(info, "")
                                    artist.albums.add(album)
                                }
                                request.postSuccess(Pair(it.maxCursor, it.hasMore))
                                artist
                            }
                }
                .subscribeOn(ThreadPools.limitScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            liveData.value = it
                        },
                        {
                            request.postException(null, it)
                        }
                )
        request.logDisposable(diposable)
        return request
    }

    companion object {
        /**
         * One API instance is shared by every ArtistRepository.
         */
        private val artistApi: ArtistApi =
            ApiFactory.create(ArtistApi::class.java)

        /**
         * Shared by all repository instances and read by getGroupName.
         */
        private val groupNames = HashMap<String, String>()
    }

    /**
     * Collect artist.
     */
    fun collectArtist(artistId: String): Observable<Long> {
        // Applied on the calling thread before the network call is made, so the count and flag
        // change even if the call later fails.
        getArtistLiveData(artistId).mutate {
            collectedCount += 1
            collected = true
        }
        // The returned observable does nothing further until the caller subscribes, and the side
        // effects below run once per emitted id on limitScheduler.
        return artistApi
            .collectArtist(artistId)
            .map { it.collectedArtist }
            .subscribeOn(ThreadPools.limitScheduler)
            .doOnNext {
                // Update relation.
                BaseRepository.artistDao
                    .addArtistLinks(
                        listOf(it.toString()),
                        AccountManager.getSessionKey()
                    )

                // Update caches.
                val artist = getArtistQuery(artistId).blockingGet() ?: return@doOnNext
                // blockingGet waits on the worker thread; if no artist is found, the cache update
                // is skipped, but the link has already been added.
                LiveDataCache.updateArtistOperation(
                    AccountManager.getSessionKey(),
                    LiveDataCache.Operation.ADD,
                    0,
                    artist
                )
            }
            .doOnNext {
                // The user's countTrackCollection goes up by one for each emission.
                LiveDataCache.getUserLiveData(AccountManager.getSessionKey()).mutate {
                    countTrackCollection += 1
                }
            }
    }

    /**
     * Uncollect artist.
     */
    fun uncollectArtist(artistId: String): Observable<List<Long>> {
        // The reverse of collectArtist's immediate change: the count drops by one and the flag
        // clears before the request is sent.
        getArtistLiveData(artistId).mutate {
            collectedCount -= 1
            collected = false
        }
        return artistApi
            .uncollectArtist(joinId(artistId))
            .map { it.deletedArtists }
            .subscribeOn(ThreadPools.limitScheduler)
            .doOnNext {
                // Update caches.
                val artist = getArtistQuery(artistId).blockingGet() ?: return@doOnNext
                // Unlike collectArtist, the caches are updated before the links change, so the
                // early return above also skips deleting the links.
                LiveDataCache.updateArtistOperation(
                    AccountManager.getSessionKey(),
                    LiveDataCache.Operation.REMOVE,
                    0,
                    artist
                )

                // Update relation.
                BaseRepository.artistDao
                    .deleteArtistLinks(
                        it.map { it.toString() },
                        AccountManager.getSessionKey()
                    )
            }
            .doOnNext {
                // Decremented once per emitted list, regardless of how many ids the list holds.
                LiveDataCache.getUserLiveData(AccountManager.getSessionKey()).mutate {
                    countTrackCollection -= 1
                }
            }
    }

    /**
     * Get group name.
     */
    fun getGroupName(groupId: String): String {
        // An unknown groupId yields an empty string rather than null.
        return groupNames[groupId] ?: ""
    }
}
