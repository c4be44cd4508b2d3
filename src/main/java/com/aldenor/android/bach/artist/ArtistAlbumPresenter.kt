/*
 * Binds an artist's album list to the ArtistViewModel and turns album taps into logged navigation.
 * onCreate reads the artist id, sets the scene, starts loading the artist and then subscribes to
 * five LiveData streams, all tied to the fragment's lifecycle. Artist data refills the adapter,
 * loading state drives the dialog and the end of refresh, error codes and collect failures show
 * toasts, and the has-more flag gates refresh. More pages come from refreshIfEmpty or loadAlbums,
 * which the fragment calls.
 */
package com.aldenor.android.bach.artist

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import com.aldenor.android.bach.R
import com.aldenor.android.bach.artist.adapter.ArtistAlbumAdapter
import com.aldenor.android.bach.common.base.BasePresenter
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.MvpView
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.ArtistEntity

/**
 * fragment.context!! throws NullPointerException if the fragment has no context when the presenter
 * is built.
 */
class ArtistAlbumPresenter(
    private val fragment: ArtistAlbumFragment
) : BasePresenter<MvpView>(fragment.context!!), ArtistAlbumAdapter.OnAlbumClickListener {

    private val viewModel: ArtistViewModel

    val adapter: ArtistAlbumAdapter = ArtistAlbumAdapter(context, this)

    private var artistId = ""

    init {
        // ViewModelProviders.of(fragment) scopes the model to this fragment, so every lookup for
        // that fragment returns the same instance.
        viewModel = ViewModelProviders.of(fragment).get(ArtistViewModel::class.java)
    }

    override fun onCreate(arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onCreate(arguments, savedInstanceState)

        // A missing argument gives an empty id, which is still passed to setScene and loadArtist.
        artistId = arguments?.getString("artist_id") ?: ""
        setScene(artistId, GroupType.Artist, PageType.Detail)

        viewModel.loadArtist(artistId)

        // Null emissions are skipped; each non-null artist replaces the adapter's albums and
        // redraws the whole list.
        viewModel.artistInfo.observe(
                fragment,
                Observer<ArtistEntity> { artistEntity ->
                    if (artistEntity == null) {
                        return@Observer
                    }
                    adapter.setAlbums(artistEntity.albums)
                    adapter.notifyDataSetChanged()
                    // Runs on every non-null artist emission, not only the first.
                    fragment.startFpsMonitor()
                }
        )

        viewModel.loading
                .observe(fragment,
                        Observer<Boolean> { loading ->
                            if (loading == null) {
                                return@Observer
                            }

                            if (loading) {
                                loadingDialog.show()
                            } else {
                                // When loading ends, both the dialog and the fragment's refresh
                                // indicator are closed, whether the load succeeded or failed.
                                loadingDialog.cancel()
                                fragment.finishRefresh()
                            }
                        })

        viewModel.errorCode.observe(fragment, Observer<ErrorCode> { errorCode ->
            errorCode ?: return@Observer
            // Only codes that differ from ErrorCode.getOk() produce a toast, so OK results stay
            // silent.
            if (errorCode != ErrorCode.getOk()) ToastUtil.showMessage(errorCode.message)
        })

        viewModel.hasMoreAlbums
        .observe(fragment, Observer<Boolean> { hasMore ->
            if (hasMore == null) {
                return@Observer
            }
            // Refresh is enabled only while the model reports more albums.
            fragment.setRefreshEnabled(hasMore)
        })

        viewModel.errorType.observe(fragment, Observer<ArtistViewModel.ErrorType> { errorType ->
            if (errorType == ArtistViewModel.ErrorType.COLLECT_FAILED) {
                ToastUtil.showMessage(R.string.collect_failed)
            }
        })
    }

    fun refreshIfEmpty() {
        val artist = viewModel.artistInfo?.value
        // Loads only when an artist is present and extra2 is non-null and empty; a null artist or
        // a null extra2 gives null, which is not true, so nothing is loaded.
        if (artist?.extra2?.isEmpty() == true) {
            loadAlbums()
        }
    }

    fun loadAlbums() {
        // false keeps the album cursor: the page after it is asked for, the first while it is empty.
        viewModel.loadAlbums(false)
    }

    override fun onAlbumClick(albumInfo: AlbumEntity, position: Int) {
        // The tap position is logged with an empty string as the fourth argument and Detail as the
        // page type.
        eventLog.logGroupClick(albumInfo.albumId, GroupType.Album,
                position,
                "",
                PageType.Detail)

        // The id is put as Serializable and the cover URL as Parcelable, so the album screen must
        // read them with the same types.
        val args = Bundle().apply {
            putSerializable("album_id", albumInfo.albumId)
            putParcelable("EXTRA_IMG_URL", albumInfo.coverUrl)
        }
        fragment.navigate(R.id.action_to_album, args)
    }
}
