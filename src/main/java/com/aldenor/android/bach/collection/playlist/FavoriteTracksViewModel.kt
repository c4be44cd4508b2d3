/*
 * Loads a user's favorite tracks into LiveData. When the id equals the current session key the
 * account repository's list is requested, otherwise the user repository's list for that id. The
 * observer stores the result as is, so a failed request sets null and the error code is dropped.
 */
package com.aldenor.android.bach.collection.playlist

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.common.repository.AccountRepository
import com.aldenor.android.bach.user.UserRepository
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.db.Track

class FavoriteTracksViewModel : ViewModel() {

    val tracks = MutableLiveData<List<Track>>()

    private val trackRepository = AccountRepository()
    private val userRepository = UserRepository()

    fun loadFavoriteTracks(uid: String) {
        requestTracks(uid)
    }

    private fun requestTracks(uid: String) {
        (if (uid == AccountManager.getSessionKey())
            trackRepository.loadTrackList(uid, false, 0)
        else
            userRepository.getUserTracks(uid))
            .addObserver(object : RequestObserver<List<Track>>() {
                override fun onResult(result: List<Track>?, errCode: ErrorCode) {
                    // LiveData's setValue must run on the main thread, so this depends on the
                    // observer being called there.
                    tracks.value = result
                }
            })
    }
}
