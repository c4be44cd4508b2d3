/*
 * Holds the state of the playlist edit screen and saves edits through PlaylistRepository.
 * loadPlaylist must run first, because it binds the playlist holder and the id that savePlaylist
 * and its callbacks use. A save sends the name, description, visibility and an optional cover
 * file. After a successful save the new cover image is prefetched, and loading, error and playlist
 * are updated together only once that prefetch finishes, fails or is cancelled.
 */
package com.aldenor.android.bach.collection.playlist

import android.arch.lifecycle.j
import android.arch.lifecycle.ViewModel
import android.net.Uri
import com.aldenor.android.bach.common.repository.PlaylistRepository
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.widget.image.ImagePipelineManager
import com.aldenor.android.db.PlaylistEntity
import com.bytedance.common.utility.f
import com.facebook.datasource.DataSource
import com.facebook.datasource.DataSubscriber
import java.io.File

class PlaylistEditViewModel : ViewModel() {
    private val repository = PlaylistRepository()

    var playlistId = ""
        private set
    /**
     * lateinit: touching it before loadPlaylist throws UninitializedPropertyAccessException, and
     * the save callbacks touch it.
     */
    lateinit var playlist: j<PlaylistEntity>
    private var lastPlaylistId: String = "0"
    val loading = j<Boolean>()
    private val errorStatus = j<ErrorCode>()
    val error = j<ErrorCode>()

    /**
     * Only its path is used. savePlaylist turns that path into a File, so a URI without a path
     * sends no cover.
     */
    var coverUri: Uri? = null

    fun loadPlaylist(playlistId: String) {
        this.playlist = repository.getPlaylistLiveData(playlistId)
        this.playlistId = playlistId
    }

    fun savePlaylist(name: String, desc: String, isPublic: Boolean) {
        // A blank or whitespace-only name returns at once, with no request and no change to
        // loading or error.
        if (name.trim().isEmpty()) {
            return
        }

        var cover: File? = null
        coverUri?.path?.let {
            cover = File(it)
        }
        loading.a(true)
        repository.updatePlaylist(playlistId, cover, name, desc, isPublic)
                .addObserver(object : RequestObserver<PlaylistEntity>() {
                    override fun onResult(value: PlaylistEntity?, message: ErrorCode) {
                        // There are three outcomes. OK with an entity defers every update to
                        // CoverLoadSubscriber. OK without one ends loading at once and passes the
                        // OK code to error. Any other code ends loading, passes that code, and
                        // still hands over a returned entity.
                        if (message == ErrorCode.getOk()) {
                            if (value != null) {

                                f.b("Playlist", "viewModel " + value.hashCode() + " " + value.urlCover.getImgUrl())
                                ImagePipelineManager.prefetchImage(value.urlCover.getImgUrl(), true,
                                        CoverLoadSubscriber(value, message))
                            } else {
                                loading.a(false)
                                this@PlaylistEditViewModel.error.a(message)
                            }
                        } else {
                            loading.a(false)
                            this@PlaylistEditViewModel.error.a(message)
                            if (value != null) {
                                playlist.a(value)
                            }
                        }
                    }
                })
    }

    /**
     * Carries the saved entity and the OK code from the save. Failure, cancellation and a new
     * result all finish the same way, so even a failed or cancelled prefetch passes on the OK code
     * and the entity. Progress updates do nothing.
     */
    private inner class CoverLoadSubscriber(private val data: PlaylistEntity, private val error: ErrorCode) : DataSubscriber<Void> {
        override fun onFailure(dataSource: DataSource<Void>?) {
            loading.a(false)
            this@PlaylistEditViewModel.error.a(error)
            playlist.a(data)
        }

        override fun onCancellation(dataSource: DataSource<Void>?) {
            loading.a(false)
            this@PlaylistEditViewModel.error.a(error)
            playlist.a(data)
        }

        override fun onProgressUpdate(dataSource: DataSource<Void>?) {

        }

        override fun onNewResult(dataSource: DataSource<Void>?) {
            loading.a(false)
            this@PlaylistEditViewModel.error.a(error)
            playlist.a(data)
        }
    }
}
