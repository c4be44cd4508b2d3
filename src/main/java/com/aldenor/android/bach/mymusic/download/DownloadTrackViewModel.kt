/*
 * Keeps the queued download tracks in two forms: an observable list for the UI, and a map keyed by
 * track title for lookups. loadTracks fills both from DownloadManager. updateTracks deletes tracks
 * from both and from DownloadManager. handleDownloadEvent removes or prepends a single entry when
 * a media result arrives. A separate counter stored in the repository limits how often a quota can
 * be used.
 */
package com.aldenor.android.bach.mymusic.download

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.bach.device.result.MediaResult
import com.aldenor.android.db.Track

class DownloadTrackViewModel : ViewModel() {
    val tracks: MutableLiveData<ArrayList<Track>> by lazy { MutableLiveData<ArrayList<Track>>() }
    /**
     * Keyed by title, so two tracks with the same title keep only the last one stored.
     */
    private val trackMap = LinkedHashMap<String, Track>()
    private val repository = TrackRepository()

    val trackCount: Int
        get() = tracks.value?.size ?: 0

    /**
     * Drops the given titles from the map, then rebuilds the list in its current order, keeping
     * only entries whose title is still in the map. For example, with the map holding A, B and C
     * and items holding B, the list becomes A, C.
     */
    fun updateTracks(items: List<Track>) {
        for (t in items) {
            if (trackMap.containsKey(t.title)) {
                trackMap.remove(t.title)
            }
        }
        val newTracks = ArrayList<Track>()
        val list = tracks.value
        if (list != null) {
            for (t in list) {
                if (trackMap.containsKey(t.title)) {
                    newTracks.add(t)
                }
            }
        }
        DownloadManager.removeTracks(items)
        // LiveData setValue must run on the main thread.
        tracks.value = newTracks
    }

    fun loadTracks() {
        val list = DownloadManager.getQueuedTracks()
        for (t in list) {
            // The map is never cleared, so entries from earlier loads stay in it.
            trackMap[t.title] = t
        }
        tracks.value = ArrayList(list.toList())
    }

    fun getTrack(vid: String): Track? {
        return trackMap[vid]
    }

    /**
     * Returns true while the stored count is below 2, and consumes one use only when choose is
     * true. Starting from 0 with choose true, the count goes to 1 and then to 2; at 2 the call
     * returns false.
     */
    fun tryConsumeQuota(choose: Boolean): Boolean {
        var count = repository.forwardBtnShowTime
        if (count < 2) {
            if (choose) {
                count++
                repository.forwardBtnShowTime = count
            }
            return true
        }
        return false
    }

    fun resetQuota() {
        repository.forwardBtnShowTime = 2
    }

    fun handleDownloadEvent(event: MediaResult) {
        val list = tracks.value ?: ArrayList()
        var fixTrackIndex = -1
        // The scan does not stop at a match, so if several titles match, the last matching index
        // wins.
        list.forEachIndexed { index, track ->
            if (event.media.vid == track.title) {
                fixTrackIndex = index
            }
        }
        // Status 0 removes the matching entry from the list only. Any other status fetches the
        // track by mediaId and puts it at the front of the list, unless the list already holds it.
        // The same list object is changed in place and then reassigned, so observers are notified.
        if (event.media.status == 0) {
            if (fixTrackIndex >= 0) {
                list.removeAt(fixTrackIndex)
                tracks.value = list
            }
        } else {
            if (fixTrackIndex < 0) {
                repository.getTrackObservable(event.media.mediaId).subscribe { track ->
                    trackMap[track.title] = track
                    list.add(0, track)
                    tracks.value = list
                }
            }
        }
    }

    companion object
}
