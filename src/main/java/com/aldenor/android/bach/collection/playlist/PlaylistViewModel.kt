/*
 * Backs the playlist detail and manage screens. loadPlaylist must run first, because it sets
 * playlistId and swaps in the repository's live data for that id, which setLoadMore, deleteTracks,
 * saveTracks and isOwner all read. Results go out through the live data fields: loading for
 * whether more is available, progressVisible around a delete, errorCode and tracksResult.
 */
package com.aldenor.android.bach.collection.playlist

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.j
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.repository.PlaylistRepository
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.PagedResource
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track

/**
 * One playlist as its detail page shows it (the cached copy, fetched when there is none), and its report;
 * for its manage screen: more tracks page by page, deleting tracks and saving a new order on the server.
 */
class PlaylistViewModel : ViewModel() {
    private val repository = PlaylistRepository()

    var playlistId = ""
        private set
    /**
     * Replaced by loadPlaylist, so observers must attach after that call; observers on the earlier
     * instance see no updates.
     */
    var playlist: j<PlaylistEntity> = j()
        private set

    fun loadPlaylist(id: String) {
        playlistId = id
        playlist = repository.getPlaylistLiveData(id)
        // The fetch starts only when playlist.a() is null, and its Request is not observed here.
        if (playlist.a() == null) repository.fetchPlaylistDetail(id, 0, false)
    }

    /** Whether more of the playlist's tracks can be loaded. */
    val loading: j<Boolean> = j()
    /**
     * True while a delete request runs, and set false when it answers.
     */
    val progressVisible: j<Boolean> = j()
    /**
     * Set on a failed load-more and on every delete answer, success included.
     */
    val errorCode: j<ErrorCode> = j()
    /** A delete's outcome and the playlist's tracks after it. */
    val tracksResult: j<Pair<ErrorCode, List<Track>>> = j()

    /** The next page of tracks after those loaded (from the first one when refresh). */
    fun setLoadMore(refresh: Boolean) {
        // The cursor is the number of tracks already held: refresh gives 0, 20 held tracks give
        // 20, and no tracks give 0.
        val cursor = if (refresh) 0 else playlist.a()?.tracks?.size ?: 0
        repository.fetchPlaylistDetail(playlistId, cursor, refresh).addObserver(object : RequestObserver<PagedResource<PlaylistEntity>>() {
            override fun onResult(result: PagedResource<PlaylistEntity>?, error: ErrorCode) {
                // A null result on success counts as no more.
                if (error == ErrorCode.getOk()) loading.a(result?.isHasMore ?: false) else errorCode.a(error)
            }
        })
    }

    fun deleteTracks(tracks: List<Track>) {
        progressVisible.a(true)
        repository.removeTracks(playlistId, tracks).addObserver(object : RequestObserver<PlaylistEntity>() {
            override fun onResult(result: PlaylistEntity?, error: ErrorCode) {
                progressVisible.a(false)
                errorCode.a(error)
                // When the answer carries no tracks, the list that was passed in is sent instead.
                tracksResult.a(Pair(error, result?.tracks ?: tracks))
            }
        })
    }

    /** Sends the tracks' order when it differs from the playlist's. */
    fun saveTracks(tracks: List<Track>) {
        val current = playlist.a()?.tracks ?: return
        // Compares track ids in order: [a, b, c] against [a, c, b] differs and is sent, while the
        // same order sends nothing. Nothing happens while the playlist has no tracks, and the
        // repository gets a copy of the list.
        if (current.map { it.trackId } != tracks.map { it.trackId }) repository.reorderTracks(playlistId, ArrayList(tracks))
    }

    fun isOwner(): Boolean = playlist.a()?.ownerId?.let { it == AccountManager.getSessionKey() } ?: false

    /**
     * Uses the id passed in, not playlistId.
     */
    fun reportPlaylist(id: String, reason: String) {
        repository.reportPlaylist(id, reason).addObserver(object : RequestObserver<String>() {
            override fun onResult(result: String?, error: ErrorCode) {
                if (error == ErrorCode.getOk()) ToastUtil.showMessage(R.string.playlist_report_sent)
                else ToastUtil.showMessage(error.message)
            }
        })
    }
}
