/*
 * Holds the data behind the add-songs screen: three track groups (collection, recent, downloaded)
 * and a request that adds tracks to a playlist. Each load method returns without a request unless
 * CollectionUtils.isNullOrEmpty is true for its holder's a() result. Otherwise it posts the list,
 * or on failure posts a pair of the error and a GroupType into the shared groupError, so one
 * observer can tell which group failed. addTracksToPlaylist wraps its request in addingState and
 * then posts addResult.
 */
package com.aldenor.android.bach.collection.add

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.j
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.common.repository.AccountRepository
import com.aldenor.android.bach.common.repository.PlaylistRepository
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.bach.common.utils.CollectionUtils
import com.aldenor.android.common.CacheLiveData
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.LiveDataCache
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track

class AddSongViewModel : ViewModel() {
    private val collectionRepository = AccountRepository()
    private val trackRepository = TrackRepository()
    private val playlistRepository = PlaylistRepository()

    val collectionTracks = j<List<Track>>()
    /**
     * Obtained from LiveDataCache.getTracks() instead of being created here like the other
     * holders.
     */
    val recentTracks: CacheLiveData<ArrayList<Track>> = LiveDataCache.getTracks()
    val downloadTracks = j<List<Track>>()
    val addingState = j<Boolean>()
    val addResult = j<Pair<Boolean, ErrorCode>>()
    val groupError = j<Pair<ErrorCode, GroupType>>()

    /**
     * Only the collection group is requested, and the guard in loadCollectionTracks still applies,
     * so nothing is sent when isNullOrEmpty is false.
     */
    fun reload() {
        loadCollectionTracks()
    }

    fun loadCollectionTracks() {
        if (!CollectionUtils.isNullOrEmpty(collectionTracks.a())) {
            return
        }
        // The only difference from the request in loadRecentTracks is the third argument, 0 here
        // and 1 there.
        collectionRepository.loadTrackList(AccountManager.getSessionKey(), false, 0).addObserver(object :
            RequestObserver<List<Track>>() {
            override fun onResult(result: List<Track>?, state: ErrorCode) {
                // Success is judged by the ErrorCode alone; any other state goes to groupError
                // tagged Collection.
                if (state == ErrorCode.getOk()) {
                    collectionTracks.a(result)
                } else {
                    groupError.a(kotlin.Pair(state, GroupType.Collection))
                }
            }
        })
    }

    fun loadRecentTracks() {
        if (!CollectionUtils.isNullOrEmpty(recentTracks.a())) {
            return
        }
        collectionRepository.loadTrackList(AccountManager.getSessionKey(), false, 1).addObserver(object :
            RequestObserver<List<Track>>() {
            override fun onResult(result: List<Track>?, state: ErrorCode) {
                // Here a null result counts as a failure even when the state is OK and is reported
                // under Recently; a list is copied into a new ArrayList to match the holder's
                // type.
                if (state == ErrorCode.getOk() && result != null) {
                    recentTracks.a(ArrayList(result))
                } else {
                    groupError.a(kotlin.Pair(state, GroupType.Recently))
                }
            }
        })
    }

    fun loadDownloadTracks() {
        if (!CollectionUtils.isNullOrEmpty(downloadTracks.a())) {
            return
        }
        trackRepository.localTrackList.addObserver(object : RequestObserver<List<Track>>() {
            override fun onResult(result: List<Track>?, state: ErrorCode) {
                if (state == ErrorCode.getOk()) {
                    downloadTracks.a(result)
                } else {
                    groupError.a(kotlin.Pair(state, GroupType.Download))
                }
            }
        })
    }

    fun addTracksToPlaylist(tracks: List<Track>, playlistId: String) {
        // Set before the request starts and cleared in the callback whatever the outcome, so an
        // observer can show progress for the whole round trip.
        addingState.a(true)
        playlistRepository.addTracks(tracks, playlistId).addObserver(object : RequestObserver<PlaylistEntity>() {
            override fun onResult(playlist: PlaylistEntity?, errorCode: ErrorCode) {
                addingState.a(false)
                addResult.a(Pair(true, errorCode))
            }
        })
    }
}
