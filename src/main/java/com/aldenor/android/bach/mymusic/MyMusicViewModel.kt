/*
 * Holds the state of a "my music" screen as LiveData: the current user, track count, local tracks,
 * loading and error codes, and an unread flag. loadForUser stores the uid, requests the track
 * count, subscribes to account changes and loads the user with playlists. Each repository request
 * reports through a RequestObserver callback that writes one of the LiveData fields. The account
 * subscription is added to this view model's disposables. removeTracks deletes playlists by id
 * and, on success, removes the matching pendingTags from the shared user.
 */
package com.aldenor.android.bach.mymusic

import android.arch.lifecycle.MutableLiveData
import com.aldenor.android.account.AccountManager
import com.aldenor.android.account.ChangeType
import com.aldenor.android.architecture.BaseViewModel
import com.aldenor.android.architecture.addToDisposables
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.common.repository.AccountRepository
import com.aldenor.android.bach.common.repository.PlaylistRepository
import com.aldenor.android.bach.common.repository.SettingsRepository
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.common.CacheLiveData
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.LiveDataCache
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.extensions.mutate
import com.aldenor.android.db.Track
import com.aldenor.android.db.User

class MyMusicViewModel : BaseViewModel() {
    private val libraryRepository: AccountRepository = AccountRepository()
    private val playlistRepository: PlaylistRepository = PlaylistRepository()
    private val settingsRepository: SettingsRepository = SettingsRepository()
    private val trackRepository: TrackRepository = TrackRepository()

    /**
     * This is the same object as AccountManager.currentUserState, not a copy. Every value written
     * here reaches all other holders of that instance.
     */
    val userLiveData: CacheLiveData<User> = AccountManager.currentUserState
    val loadingLiveData = MutableLiveData<Boolean>()
    val loadErrorLiveData = MutableLiveData<ErrorCode>()
    val removeErrorLiveData = MutableLiveData<ErrorCode>()
    val showLiveData = MutableLiveData<Boolean>()

    /**
     * Stays "0" until loadForUser is called.
     */
    private var currentUid: String = "0"
    private val localTracksCacheKey = "local_tracks"

    /**
     * On first access, this looks up the CacheLiveData stored under localTracksCacheKey. If there
     * is none, it creates one and registers it, so later lookups get that same instance.
     */
    private val localTracksDelegate =
            lazy { LiveDataCache.getLiveData<List<Track>>(localTracksCacheKey) ?: CacheLiveData<List<Track>>().apply { LiveDataCache.put(localTracksCacheKey, this) } }
    fun getLocalTracks(): MutableLiveData<List<Track>> = localTracksDelegate.value

    val countLiveData = MutableLiveData<Int>()

    fun loadForUser(loginUid: String) {
        currentUid = loginUid
        loadTrackCount()
        // For each user change, this publishes the new user. On login, signup or logout it also
        // reloads the user through loadCurrentUser.
        AccountManager.getUserChangeObservable().subscribe {
            userLiveData.value = it.newUser
            when (it.changeType) {
                ChangeType.LOGIN, ChangeType.SIGNUP, ChangeType.LOGOUT -> loadCurrentUser()
                else -> {
                }
            }
        }.addToDisposables(this)
        // The request's result is not observed here, and no error from it is published.
        libraryRepository.loadUserWithPlaylists(currentUid, false)
    }

    fun loadTrackCount() {
        trackRepository.getTotalTrackCount().addObserver(object : RequestObserver<Int>() {
            override fun onResult(result: Int?, error: ErrorCode) {
                // A null result shows as 0. The error code is not published.
                countLiveData.value = result ?: 0
            }
        })
    }

    fun removeTracks(uid: String, ids: List<String>) {
        playlistRepository.deletePlaylists(uid, ids).addObserver(RemoveTracksCallback(ids))
    }

    fun refreshSettings() {
        settingsRepository.hasUnread().addObserver(object : RequestObserver<Boolean>() {
            override fun onResult(result: Boolean?, error: ErrorCode) {
                // GlobalConfig gets null as false. showLiveData gets the raw result, so its
                // observers can receive null.
                val r = result ?: false
                GlobalConfig.showReadIcon = r
                showLiveData.value = result
            }
        })
    }

    fun loadCurrentUser() {
        val uid = AccountManager.getSessionKey()
        // Uses the session key rather than currentUid, and a new AccountRepository instead of the
        // field. Only a non-OK error is published; success writes nothing here.
        AccountRepository().loadUserWithPlaylists(uid, true).addObserver(object : RequestObserver<User>() {
            override fun onResult(result: User?, error: ErrorCode) {
                if (error != ErrorCode.getOk()) {
                    loadErrorLiveData.value = error
                }
            }
        })
    }

    /**
     * An inner class so it can write this view model's LiveData. It keeps the requested ids so it
     * can filter pendingTags once the delete succeeds.
     */
    inner class RemoveTracksCallback(private val ids: List<String>) : RequestObserver<List<String>>() {
        override fun onResult(result: List<String>?, error: ErrorCode) {
            onRemoveResult(result, error)
        }

        private fun onRemoveResult(result: List<String>?, error: ErrorCode) {
            // Loading is cleared first, whatever the outcome.
            loadingLiveData.value = false
            if (error == ErrorCode.getOk()) {
                // Rebuilds pendingTags as an ArrayList without the tags whose playlistId was
                // requested. For example, tags for a, b and c with ids [b] leave a and c. The
                // edited user is then passed to AccountManager.updateUser.
                userLiveData.mutate {
                    pendingTags = pendingTags
                            .filter { !ids.contains(it.playlistId) }
                            .toCollection(ArrayList())
                    AccountManager.updateUser(this)
                }
            }
            // Set on every outcome, including ErrorCode.getOk(), so observers can tell success
            // from failure.
            removeErrorLiveData.value = error
        }
    }
}
