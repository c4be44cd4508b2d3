package com.aldenor.android.bach.common.repository

import android.arch.lifecycle.j
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.db.fillFromTrackInfo
import com.aldenor.android.bach.common.db.getAudioEventData
import com.aldenor.android.bach.common.db.setAudioEventData
import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.common.LiveDataCache
import com.aldenor.android.common.extensions.mutate
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.net.player.TrackStatsResponse
import com.aldenor.android.common.kv.KVStorages
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.PlayingListEntity
import com.aldenor.android.db.Track
import com.aldenor.android.net.player.CollectTrackResponse
import com.aldenor.android.net.player.PlayingApi
import com.aldenor.android.net.player.UnCollectTrackResponse
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import android.provider.MediaStore
import com.aldenor.android.bach.mymusic.download.localmusic.LocalApi
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.db.ArtistEntity
import com.google.gson.Gson
import io.reactivex.Observable
import java.util.concurrent.Callable

/**
 * Tracks for the player: play info, lyrics, collect, play reports, and the immersion playing list with its index,
 * kept across restarts.
 */
class TrackRepository : BaseRepository() {
    private val playingApi: PlayingApi by lazy { ApiFactory.create(PlayingApi::class.java) }
    private val storage by lazy { KVStorages.openStorage("track_repository", 0) }

    fun getTrackLiveData(trackId: String): j<Track> = BaseRepository.getTrackLiveData(trackId)

    fun saveTrackInfo(track: Track) = BaseRepository.updateTrack(track)

    fun saveTrackInfos2(tracks: List<Track>) = BaseRepository.saveTracks(tracks)

    /** Saves the immersion playing list (order and play events) in place of the last one. */
    fun saveTracks(tracks: List<Track>) {
        val entities = tracks.mapIndexed { index, track ->
            PlayingListEntity().apply {
                id = track.trackId
                updateTime = index.toLong()
                track.getAudioEventData()?.let { setAudioEventData(it) }
            }
        }
        Maybe.fromCallable(Callable {
            db.runInTransaction {
                playingListDao.clearPlayingList()
                playingListDao.insertAll(entities)
            }
        }).subscribeOn(ThreadPools.limitScheduler).subscribe()
    }

    /** The saved immersion playing list, in order, each track with its play events. */
    /** The tracks downloaded to the device, the latest first. */
    val localTrackList: Request<List<Track>>
        get() = Request<List<Track>>().also { result ->
            result.logDisposable(BaseRepository.mediaDao.getDownloadedTracks().subscribeOn(ThreadPools.limitScheduler)
                .subscribe({ result.postSuccess(it) }, { result.postException(null, it) }))
        }

    fun getCachedTracks(): Request<List<Track>?> {
        val result = Request<List<Track>?>()
        val disposable = playingListDao.getPlayingList()
            .map { list ->
                list.sortedBy { it.updateTime }.mapNotNull { entity ->
                    loadTrack(entity.id).blockingGet()?.also { track ->
                        track.setAudioEventData(entity.getAudioEventData())
                    }
                }
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe({ result.postSuccess(it) }, { result.postException(null, it) })
        result.logDisposable(disposable)
        return result
    }

    fun getTrackIndex(): Int = storage["track_index", 0]

    fun setTrackIndex(index: Int) = storage.put("track_index", index)

    fun isNeedLoadSimilarTracks(): Boolean = storage["need_load_similar_tracks", false]

    fun setNeedLoadSimilarTracks(need: Boolean) = storage.put("need_load_similar_tracks", need)

    fun isSimilarTrackLoaded(): Boolean = storage["similar_track_loaded", false]

    fun setSimilarTrackLoaded(loaded: Boolean) = storage.put("similar_track_loaded", loaded)

    /**
     * The track's detail with its play infos: the one of mediaId becomes backupPlayerInfo, the one of
     * immersionMediaId playerInfo. Without track info in the answer, only the id and play infos are set.
     */
    fun fetchTrackDetail(track: Track, mediaId: String, immersionMediaId: String): Request<Track> {
        val result = Request<Track>()
        val disposable = playingApi.getTrackDetail(track.trackId, mediaId, immersionMediaId)
            .map { response ->
                Track().apply {
                    trackId = track.trackId
                    response.track?.let { fillFromTrackInfo(it) }
                    backupPlayerInfo = response.playerInfo
                    playerInfo = response.immersionPlayerInfo
                }
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe({ result.postSuccess(it) }, { result.postException(null, it) })
        result.logDisposable(disposable)
        return result
    }

    /** The play, collect, comment and share counts of a track. */
    fun getTrackStats(trackId: String): Request<TrackStatsResponse> {
        val result = Request<TrackStatsResponse>()
        val disposable = playingApi.getTrackStats(trackId)
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe({ result.postSuccess(it) }, { result.postException(null, it) })
        result.logDisposable(disposable)
        return result
    }

    fun reportTrackShared(trackIds: List<Long>) {
        playingApi.trackShared(joinIds(trackIds.map { it.toString() })).subscribeOn(ThreadPools.limitScheduler).subscribe({}, {})
    }

    /** Reports a problem with a track's lyric (feedType names it). */
    fun sendFeedback(trackId: String, feedType: String) {
        playingApi.lyricFeedback(trackId, GroupType.Track.value, feedType).subscribeOn(ThreadPools.limitScheduler).subscribe({}, {})
    }

    /** A track holding only the id and the lyric text. */
    fun fetchTrackLyric(trackId: String): Request<Track> {
        val result = Request<Track>()
        val disposable = playingApi.getTrackLyric(trackId)
            .map { response -> Track().apply { this.trackId = trackId; lyricsUrl = response.lyric } }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe({ result.postSuccess(it) }, { result.postException(null, it) })
        result.logDisposable(disposable)
        return result
    }

    fun reportTrackPlayed(trackId: String) {
        playingApi.trackPlayed(joinId(trackId)).subscribeOn(ThreadPools.limitScheduler).subscribe({}, {})
    }

    fun collectTrack(trackId: String): Observable<CollectTrackResponse> =
        playingApi.collectTrack(trackId).subscribeOn(ThreadPools.limitScheduler)

    /** Collects several tracks in one request; emits the ids the server collected. */
    fun collectTracks(trackIds: List<String>): Observable<List<Long>> =
        playingApi.collectTracks(joinIds(trackIds)).map { it.collectedTracks }.subscribeOn(ThreadPools.limitScheduler)

    /** Uncollects on the server; then, as the other uncollects do, the account's favourites and their count lose them. */
    fun uncollectTracks(trackIds: List<String>): Observable<List<Long>> =
        playingApi.unCollectTrack(joinIds(trackIds)).map { it.deletedTracks.orEmpty() }.subscribeOn(ThreadPools.limitScheduler)
            .doOnNext {
                val uid = AccountManager.getSessionKey()
                LiveDataCache.updateTracksOperation(uid, LiveDataCache.Operation.REMOVE, 0,
                    LiveDataCache.getFavoriteTracks(uid).value.orEmpty().filter { it.trackId in trackIds })
                LiveDataCache.getUserLiveData(uid).mutate { countTrackCollection -= trackIds.size }
            }

    /** The tracks on the device: the downloaded ones and the local ones of the last scan. */
    fun getTotalTrackCount(): Request<Int> {
        val result = Request<Int>()
        val local = LiveDataCache.getLiveData<List<Track>>("local_tracks")?.value?.size ?: 0
        result.postSuccess(DownloadManager.getQueuedTracks().size + local)
        return result
    }

    /** How often the download page offered the way to local music (kept across restarts). */
    var forwardBtnShowTime: Int
        get() = storage["forward_btn_show_time", 0]
        set(value) = storage.put("forward_btn_show_time", value)

    /** The stored track of this id, delivered on the main thread. */
    fun getTrackObservable(trackId: String): Observable<Track> =
        loadTrack(trackId).toObservable().subscribeOn(ThreadPools.limitScheduler).observeOn(AndroidSchedulers.mainThread())

    /** Reads the device's music from the media store; the tracks found are the local tracks from then on. */
    fun scanDeviceMusic(): Request<List<Track>> {
        val result = Request<List<Track>>()
        val disposable = Observable.fromCallable {
            val found = ArrayList<Track>()
            val resolver = AppContextHolder.getContext().contentResolver
            resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.IS_MUSIC + " != 0", null,
                MediaStore.Audio.Media.TITLE)?.use { c ->
                while (c.moveToNext()) {
                    found.add(Track().apply {
                        trackId = "local_" + c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
                        name = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)) ?: ""
                        artists.add(ArtistEntity().apply { name = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)) ?: "" })
                        source = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)) ?: ""
                        duration = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))
                        fileSize = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE))
                        lastPlayTime = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)) * 1000
                        // played as a downloaded track is: its media (by vid) holds the file
                        vid = trackId
                        DownloadManager.getOrCreateMedia(vid, 1).file = java.io.File(source)
                    })
                }
            }
            localTracks.clear()
            localTracks.addAll(found)
            found as List<Track>
        }.subscribeOn(ThreadPools.limitScheduler).subscribe({ result.postSuccess(it) }, { result.postException(null, it) })
        result.logDisposable(disposable)
        return result
    }

    /** The local tracks of the last scan added up to the given time. */
    fun loadLocalTracksAsync(since: Long): Request<List<Track>> {
        val result = Request<List<Track>>()
        result.postSuccess(localTracks.filter { it.lastPlayTime <= since })
        return result
    }

    /** The hash of the local track list last sent to the server. */
    fun getUploadLocalTag(): Int = storage["upload_local_tag", 0]

    fun setUploadLocalTag(tag: Int) = storage.put("upload_local_tag", tag)

    /** Sends the local tracks (name and artists of each) to the server as the user's preference. */
    fun uploadLocalPlaylist(tracks: List<Track>, ugInfo: String, extra: String?): Observable<BaseResponse> {
        val list = tracks.map { mapOf("name" to it.name, "artist" to it.getAllArtistName()) }
        return ApiFactory.create(LocalApi::class.java).uploadLocalPlaylist(Gson().toJson(list), ugInfo)
            .subscribeOn(ThreadPools.limitScheduler)
    }

    /** Deletes the local tracks from the device's media store and from the local list. */
    fun deleteTracks(tracks: Collection<Track>) {
        val resolver = AppContextHolder.getContext().contentResolver
        tracks.forEach { track ->
            localTracks.remove(track)
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + " = ?",
                arrayOf(track.trackId.removePrefix("local_")))
        }
    }
}

/** The local tracks the last media store scan found. */
private val localTracks = java.util.concurrent.CopyOnWriteArrayList<Track>()
