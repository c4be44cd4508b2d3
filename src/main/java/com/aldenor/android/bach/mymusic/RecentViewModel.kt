/*
 * Loads the session user's recently played tracks, albums and playlists from AccountRepository
 * into one LiveData per group. Failures are posted to errorLiveData, tagged with their GroupType.
 * loadGroup stores the chosen group in the repository, which currentGroupType reads back, and then
 * calls the matching loader. refreshTracks is a shortcut for a non-load-more track load. addTracks
 * removes tracks from recently played and reports progress through processingLiveData and
 * resultErrorLiveData.
 */
package com.aldenor.android.bach.mymusic

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.common.repository.AccountRepository
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.LiveDataCache
import com.aldenor.android.common.arch.ListResource
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track

class RecentViewModel : ViewModel() {
    private val recentRepository: AccountRepository = AccountRepository()

    /**
     * Taken from LiveDataCache rather than created by this view model.
     */
    val tracksLiveData = LiveDataCache.getTracks()
    val albumsLiveData = MutableLiveData<List<AlbumEntity>>()
    val playlistsLiveData = MutableLiveData<List<PlaylistEntity>>()
    val errorLiveData = MutableLiveData<Pair<GroupType, ErrorCode>>()
    val loadingLiveData = MutableLiveData<Pair<GroupType, Boolean>>()
    val processingLiveData = MutableLiveData<Boolean>()
    val resultErrorLiveData = MutableLiveData<ErrorCode>()
    /**
     * The three group types that loadGroup has loaders for.
     */
    val groupTypes = arrayOf(GroupType.Track, GroupType.Album, GroupType.Playlist)
    /**
     * Read from the repository on every access. This class does not cache it.
     */
    val currentGroupType: GroupType
        get() = recentRepository.getRecentlyGroupType()

    fun refreshTracks() {
        loadTracks(false)
    }

    private fun loadTracks(forLoadMore: Boolean) {
        // The cursor is always 1, whether forLoadMore is true or false.
        val nextCursor = 1
        val uid = AccountManager.getSessionKey()
        recentRepository.loadTrackList(uid, forLoadMore, nextCursor).addObserver(object : RequestObserver<List<Track>>() {
            override fun onResult(result: List<Track>?, error: ErrorCode) {
                // Tracks need both an OK code and a non-null list. The list is copied into a new
                // ArrayList. An OK code with a null list posts Pair(Track, OK), which
                // ManageRecentlyActivity's error observer ignores.
                if (error == ErrorCode.getOk() && result != null) {
                    tracksLiveData.value = ArrayList<Track>(result)
                } else {
                    errorLiveData.value = Pair(GroupType.Track, error)
                }
            }
        })
    }

    private fun loadAlbums(forLoadMore: Boolean) {
        val nextCursor = 1
        val uid = AccountManager.getSessionKey()
        recentRepository.loadAlbumList(uid, forLoadMore, nextCursor).addObserver(object : RequestObserver<ArrayList<AlbumEntity>>() {
            override fun onResult(result: ArrayList<AlbumEntity>?, error: ErrorCode) {
                // Unlike tracks, an OK code with a null result posts null to albumsLiveData.
                if (error == ErrorCode.getOk()) {
                    albumsLiveData.value = result
                } else {
                    errorLiveData.value = Pair(GroupType.Album, error)
                }
            }
        })
    }

    private fun loadPlaylists(forLoadMore: Boolean) {
        val nextCursor = 1
        val uid = AccountManager.getSessionKey()
        recentRepository.loadPlaylistList(uid, forLoadMore, "", nextCursor).addObserver(object : RequestObserver<ListResource<PlaylistEntity>>() {
            override fun onResult(result: ListResource<PlaylistEntity>?, error: ErrorCode) {
                if (error == ErrorCode.getOk()) {
                    // A null resource posts null.
                    playlistsLiveData.value = result?.data
                } else {
                    errorLiveData.value = Pair(GroupType.Playlist, error)
                }
            }
        })
    }

    fun loadGroup(type: GroupType, forLoadMore: Boolean) {
        // The type is stored even for types with no loader. Those types fall through to the else
        // branch and load nothing.
        recentRepository.setRecentlyGroupType(type)
        when (type) {
            GroupType.Album -> loadAlbums(forLoadMore)
            GroupType.Track -> loadTracks(forLoadMore)
            GroupType.Playlist -> loadPlaylists(forLoadMore)
            else -> {}
        }
    }

    /**
     * The result count is ignored. resultErrorLiveData receives every outcome, including
     * ErrorCode.getOk().
     */
    fun addTracks(tracks: Collection<Track>) {
        val task = recentRepository.deleteTracksFromRecentlyPlayed(tracks)
        // Set after the request is created but before its observer is attached. The observer sets
        // it back to false when the result arrives.
        processingLiveData.value = true
        task.addObserver(object : RequestObserver<Int>() {
            override fun onResult(result: Int?, error: ErrorCode) {
                processingLiveData.value = false
                resultErrorLiveData.value = error
            }
        })
    }
}
