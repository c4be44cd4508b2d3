/*
 * Holds one user's favorite tracks for a management screen. loadTracks fetches the list once.
 * removeTracks asks the server to remove the chosen tracks and drops them from the local list
 * straight away.
 */
package com.aldenor.android.bach.mymusic

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.j
import com.aldenor.android.bach.common.repository.AccountRepository
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.bach.user.UserRepository
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.db.Track
import com.aldenor.android.db.User
import io.reactivex.functions.Consumer

class FavoriteTrackViewModel: ViewModel() {
    private val userManager = UserRepository()
    private val collectRepository = AccountRepository()
    private val trackRepository = TrackRepository()

    private var uid = "0"

    private lateinit var userLiveData: j<User>
    val tracksLiveData: j<ArrayList<Track>> = j()

    /**
     * Errors are ignored: only a non-null result replaces the list, so a failed load leaves
     * tracksLiveData as it was.
     */
    fun loadTracks(uid: String) {
        this.uid = uid
        userLiveData = userManager.getUserLiveData(uid)
        collectRepository.loadTrackList(uid, false, 0).addObserver(object : RequestObserver<List<Track>>() {
            override fun onResult(result: List<Track>?, err: ErrorCode) {
                if (result != null) {
                    tracksLiveData.a(ArrayList(result))
                }
            }
        })
    }

    fun removeTracks(deleteTracks: Collection<Track>) {
        // The server result is not awaited, and both consumers do nothing, so a track whose
        // removal fails still disappears locally.
        trackRepository.uncollectTracks(deleteTracks.map { it.trackId }).subscribe(FavoriteNoOpIdsConsumer,
                FavoriteNoOpErrorConsumer)
        val filterTracks = ArrayList<Track>()
        // Keeps every track whose trackId is not among deleteTracks; for example, ids [1,2,3]
        // minus [2] gives [1,3]. If a() yields null, the loop does not run and an empty list is
        // stored.
        tracksLiveData.a()?.forEach { track ->
            if (deleteTracks.find { it.trackId == track.trackId } == null) {
                filterTracks.add(track)
            }
        }
        tracksLiveData.a(filterTracks)
    }

    private object FavoriteNoOpIdsConsumer : Consumer<List<Long>> {
        override fun accept(result: List<Long>) {
        }
    }

    private object FavoriteNoOpErrorConsumer : Consumer<Throwable> {
        override fun accept(error: Throwable) {
        }
    }
}
