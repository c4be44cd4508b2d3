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

/** One playlist as its detail page shows it (the cached copy, fetched when there is none), and its report. */
class PlaylistViewModel : ViewModel() {
    private val repository = PlaylistRepository()

    var playlistId = ""
        private set
    var playlist: j<PlaylistEntity> = j()
        private set

    fun loadPlaylist(id: String) {
        playlistId = id
        playlist = repository.getPlaylistLiveData(id)
        if (playlist.a() == null) repository.fetchPlaylistDetail(id, 0, false)
    }

    fun isOwner(): Boolean = playlist.a()?.ownerId?.let { it == AccountManager.getSessionKey() } ?: false

    fun reportPlaylist(id: String, reason: String) {
        repository.reportPlaylist(id, reason).addObserver(object : RequestObserver<String>() {
            override fun onResult(result: String?, error: ErrorCode) {
                if (error == ErrorCode.getOk()) ToastUtil.showMessage(R.string.playlist_report_sent)
                else ToastUtil.showMessage(error.message)
            }
        })
    }
}
