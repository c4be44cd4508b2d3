/*
 * Holds the local track list for the UI and fills it in two ways: scanLocalTracks asks the
 * repository to scan device music, and loadTracksSince loads stored local tracks from
 * lastScanTime. Both publish into tracks, which is kept in LiveDataCache under one key, so other
 * users of that key share the list. Both also set trackCount. After a scan, the list is uploaded
 * only when its hash differs from the tag the repository saved before. removeTracks edits the
 * current list in place, asks the repository to delete, then publishes the list again.
 */
package com.aldenor.android.bach.mymusic.download.localmusic

import android.arch.lifecycle.j
import android.arch.lifecycle.ViewModel
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.common.CacheLiveData
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.LiveDataCache
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.db.Track
import io.reactivex.functions.Consumer

class LocalMusicViewModel : ViewModel() {

    private val cacheKey = "local_tracks"
    // The list lives in LiveDataCache under cacheKey and is created there on first access
    val tracks: j<MutableList<Track>> by lazy {
        if (LiveDataCache.getLiveData<MutableList<Track>>(cacheKey) == null) {
            LiveDataCache.put(cacheKey, CacheLiveData<MutableList<Track>>())
        }
        val liveData = LiveDataCache.getLiveData<MutableList<Track>>(cacheKey)
        // The non-null assertion holds because the entry was created just above when it was
        // absent.
        liveData!!
    }
    var trackCount = 0

    val isScanning by lazy { j<Boolean>() }

    private val repository = TrackRepository()

    private object ResponseConsumer : Consumer<Any> {
        override fun accept(value: Any) {
            handleResponse(value as BaseResponse)
        }

        private fun handleResponse(response: BaseResponse) {
        }
    }

    private object ErrorConsumer : Consumer<Any> {
        override fun accept(value: Any) {
            handleError(value as Throwable)
        }

        private fun handleError(e: Throwable) {
        }
    }

    /**
     * Set at construction; loadTracksSince only ever lowers it, never raises it.
     */
    public var lastScanTime = System.currentTimeMillis()

    fun scanLocalTracks() {
        isScanning.a(true)
        repository.scanDeviceMusic().addObserver(object: RequestObserver<List<Track>> () {
            override fun onResult(result: List<Track>?, message: ErrorCode) {
                isScanning.a(false)
                result?.let {
                    // A copy of the result is published, so later edits in removeTracks do not
                    // touch the repository's list.
                    val trackList = ArrayList<Track>(it)
                    tracks.a(trackList)
                    trackCount = it.size
                }
                result?.let {
                    // The list's hashCode is used as the tag, so an equal scan result gives the
                    // same hash and is not uploaded again. The tag is saved right after
                    // subscribing, without waiting for the upload to succeed.
                    val tag = it.hashCode()
                    if (repository.getUploadLocalTag() != tag) {
                        repository.uploadLocalPlaylist(it, "", null)
                                .subscribe(ResponseConsumer, ErrorConsumer)
                        repository.setUploadLocalTag(tag)
                    }
                }
            }
        })
    }

    fun isTrackListEmpty(): Boolean {
        // A null value, as before any load, counts as empty.
        return tracks.value?.isEmpty() ?: true
    }

    fun removeTracks(items: Collection<Track>) {
        val trackList = tracks.value
        for (track in items) {
            trackList?.remove(track)
        }
        // Deletion is requested even when no list has been loaded. The same mutated list instance
        // is then published again.
        repository.deleteTracks(items)
        trackList?.let {
            tracks.a(trackList)
        }
    }

    fun loadTracksSince() {
        repository.loadLocalTracksAsync(lastScanTime).addObserver(object: RequestObserver<List<Track>>() {
            override fun onResult(result: List<Track>?, message: ErrorCode) {
                // Move lastScanTime back to the earliest time among the loaded tracks
                result?.let {
                    it.forEach {
                        if (it.lastPlayTime < lastScanTime) {
                            lastScanTime = it.lastPlayTime
                        }
                    }
                }
                // A null result publishes an empty list and sets trackCount to 0.
                val trackList = ArrayList<Track>()
                result?.let { trackList.addAll(result) }
                trackCount = trackList.size
                tracks.a(trackList)
            }
        })
    }
}
