/*
 * Drives the artist hot-songs list from the ArtistViewModel. onCreate reads the artist id, sets
 * the scene, registers with EventBus, starts loading the artist and then observes artist data,
 * loading state, error codes and the has-more-songs flag. Artist data hands its track list to the
 * fragment, and the end of loading closes the dialog and the refresh. Song pages are requested
 * through setLoading, which refreshIfEmpty also uses.
 */
package com.aldenor.android.bach.artist

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import com.aldenor.android.bach.common.base.BasePresenter
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.MvpView
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.Track

/**
 * fragment.context!! throws NullPointerException if the fragment has no context at construction.
 */
class ArtistHotSongPresenter(private val fragment: ArtistHotSongFragment) : BasePresenter<MvpView>(fragment.context!!) {

    private val viewModel: ArtistViewModel

    /**
     * Readable from outside but written only in onCreate; it stays empty until then.
     */
    var artistId: String = ""
        private set

    init {
        viewModel = ViewModelProviders.of(fragment).get(ArtistViewModel::class.java)
    }

    override fun onCreate(arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onCreate(arguments, savedInstanceState)

        artistId = arguments?.getString("artist_id") ?: ""
        setScene(artistId, GroupType.Artist, PageType.Detail)

        EventBus.register(this)

        viewModel.loadArtist(artistId)

        viewModel.artistInfo.observe(fragment,
                Observer<ArtistEntity> { artistEntity ->
                    if (artistEntity == null) {
                        return@Observer
                    }

                    // The unchecked cast throws ClassCastException if the entity's track list is
                    // not an ArrayList.
                    fragment.setHotTracks(artistEntity.tracks as ArrayList<Track>)
                })

        viewModel.loading
                .observe(fragment, Observer<Boolean> { loading ->
                            if (loading == null) {
                                return@Observer
                            }
                            if (loading) {
                                loadingDialog.show()
                            } else {
                                // Loading false closes the dialog and ends the fragment's refresh,
                                // whether the load succeeded or failed.
                                loadingDialog.cancel()
                                fragment.finishRefreshing()
                            }
                        })

        viewModel.errorCode.observe(fragment, Observer<ErrorCode> { errorCode ->
            errorCode ?: return@Observer
            if (errorCode != ErrorCode.getOk()) ToastUtil.showMessage(errorCode.message)
        })

        viewModel.hasMoreSongs.observe(fragment, Observer<Boolean> { hasMore ->
            if (hasMore == null) {
                return@Observer
            }

            // Refresh is enabled only while the model reports more songs.
            fragment.setRefreshEnabled(hasMore)
        })
    }

    fun refreshIfEmpty() {
        val artist = viewModel.artistInfo.value
        // A load starts only when an artist is present and extra1 is non-null and empty; a null
        // extra1 skips it.
        if (artist != null && artist.extra1?.isEmpty() == true) {
            setLoading(true)
        }
    }

    /**
     * The flag is passed unchanged to loadSongs; refreshIfEmpty always passes true.
     */
    fun setLoading(isInit: Boolean) {
        viewModel.loadSongs(isInit)
    }
}
