/*
 * Hosts ManageTrackFragment for an artist's hot tracks and feeds it from ArtistViewModel. onCreate
 * finds the fragment in R.id.container and loads the artist from the artist_id extra. It then maps
 * changes in artistInfo, hasMoreSongs and loading onto calls on the fragment. When the fragment
 * asks for more, onLoadMore requests the next song page, and the results come back through those
 * same observers. Cancelling goes back, and finish plays a bottom slide transition.
 */
package com.aldenor.android.bach.artist

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import com.aldenor.android.bach.R
import com.aldenor.android.bach.track.ManageTrackFragment
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.common.widget.LoadingDialog
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.Track

/**
 * activity to manage HotTracks
 */
class ManageHotTrackActivity : BaseActivity2(PageRegistry.listManagementPage6), ManageTrackFragment.OnFragmentInteractionListener {

    private lateinit var loadingDialog: LoadingDialog

    private var trackFragment: ManageTrackFragment? = null
    private lateinit var viewModel: ArtistViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        loadingDialog = LoadingDialog(this)

        // The non-null cast requires R.id.container to hold a ManageTrackFragment, even though the
        // field itself is nullable.
        trackFragment = this.supportFragmentManager
            .findFragmentById(R.id.container) as ManageTrackFragment
        viewModel = ViewModelProviders.of(this).get(ArtistViewModel::class.java)
        // The !! requires the intent to carry an artist_id extra.
        val artistId = intent.getStringExtra("artist_id")!!
        // loadArtist runs before the observers attach, so they watch the artistInfo object it
        // assigned.
        viewModel.loadArtist(artistId)

        viewModel.artistInfo.observe(this, Observer<ArtistEntity?> { artist ->
            if (artist != null) {
                trackFragment?.apply {
                    // Sets the fragment up for downloading rather than deleting, then hands it the
                    // artist's tracks.
                    setDeleteVisible(false)
                    setDownloadVisible(true)

                    setFilteredTracks(artist.tracks)
                    setHandleVisible(false)
                }
            }
        })

        viewModel.hasMoreSongs.observe(this, Observer<Boolean> { hasMoreSongs ->
            if (hasMoreSongs != null) {
                trackFragment?.apply {
                    // When more pages exist, swiping stays enabled; when none are left,
                    // handleMenuAction(0) is called instead.
                    if (hasMoreSongs) {
                        setSwipeEnabled(hasMoreSongs)
                    } else {
                        handleMenuAction(0)
                    }
                }
            }
        })

        viewModel.loading.observe(this, Observer<Boolean> { loading ->
            if (loading != null && !loading) {
                trackFragment?.apply {
                    handleMenuAction(1)
                }
            }
        })

        // Swiping starts enabled before any hasMoreSongs value has been seen.
        trackFragment?.setSwipeEnabled(true)
    }

    override fun onCancel() {
        onBackPressed()
    }

    override fun onLoadMore() {
        // Passing false keeps the stored cursor, so each call fetches the page after the last one
        // loaded.
        viewModel.loadSongs(false)
    }

    override fun finish() {
        super.finish()
        // The bottom transition is applied right after super.finish().
        overridePendingTransition(
            R.anim.common_bottom_in,
            R.anim.common_bottom_out)
    }

    override fun getOverlayLayoutRes(): Int = R.layout.activity_manage_background

    override fun getContentLayoutRes(): Int = R.layout.activity_playlist_manage

    override fun onDeleteTracks(selectedItems: Collection<Track>) {
    }


}
