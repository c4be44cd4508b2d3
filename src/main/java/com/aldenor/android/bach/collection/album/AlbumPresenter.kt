/*
 * Connects an album screen fragment to an AlbumViewModel scoped to that fragment. onCreate reads
 * the album id, registers the scene and asks the view model to load the album. It then observes
 * the album, loading, error code and error type LiveData with the fragment as lifecycle owner, so
 * updates stop when the fragment is not active. onStart triggers a refresh if no album is held,
 * and the fragment calls updateCollected to change the favorite state.
 */
package com.aldenor.android.bach.collection.album

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BasePresenter
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.MvpView
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType

class AlbumPresenter(context: Context, val view: AlbumFragment) : BasePresenter<MvpView>(context) {
    /**
     * Holds no state, so the single object can be shared. Null and the OK code stay silent, and
     * any other code toasts its message.
     */
    object ErrorObserver : Observer<ErrorCode?> {
        override fun onChanged(errorCode: ErrorCode?) {
            if (errorCode != null && errorCode != ErrorCode.getOk()) {

                ToastUtil.showMessage(errorCode.message)
            }
        }
    }

    /**
     * Only COLLECT_FAILED shows a toast; null and every other error type are ignored.
     */
    object CollectErrorObserver : Observer<AlbumViewModel.ErrorType?> {
        override fun onChanged(errorCode: AlbumViewModel.ErrorType?) {
            if (errorCode == AlbumViewModel.ErrorType.COLLECT_FAILED) {
                ToastUtil.showMessage(R.string.collect_failed)
            }
        }
    }

    private val albumViewModel: AlbumViewModel = ViewModelProviders.of(view).get(AlbumViewModel::class.java)

    /**
     * Becomes an empty string when the arguments lack "album_id", and that empty id is still
     * passed to setScene and loadAlbum.
     */
    private var albumId: String = ""

    override fun onCreate(arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onCreate(arguments, savedInstanceState)

        albumId = arguments?.getString("album_id")?: ""
        setScene(albumId, GroupType.Album, PageType.List)

        albumViewModel.loadAlbum(albumId)
        albumViewModel.album.observe(view, Observer { album ->
            view.bindAlbum(album)
        })
        // The safe call skips null values; true shows the progress dialog and false cancels it.
        albumViewModel.loading.observe(view, Observer { loading ->
            loading?.apply {
                when(loading) {
                    true -> view.showProgressDialog()
                    else -> view.cancelProgressDialog()
                }
            }
        })

        albumViewModel.errorCode.observe(view, ErrorObserver)
        albumViewModel.errorType.observe(view, CollectErrorObserver)
    }

    override fun onStart() {
        super.onStart()
        // Refreshes only when the view model reports no album.
        if (albumViewModel.isAlbumEmpty) { albumViewModel.refreshAlbum(true) }
    }

    // Adds the album to favorites or removes it from them
    fun updateCollected(favor: Boolean) {
        // true adds the album to favorites and false removes it.
        when(favor){
            true -> albumViewModel.addToFavorite()
            else -> albumViewModel.removeFromFavorite()
        }

    }

    fun reload() {
        albumViewModel.reportAlbum()
    }
}
