/*
 * Hosts a ManageTrackFragment that lists an album's tracks for management. It uses an
 * AlbumViewModel scoped to this activity. onCreate reads the album id from the intent and starts
 * the load. Each album emission sets up the fragment's controls and track list, the favorite flag
 * toggles swipe, and the loading flag drives a LoadingDialog. As the fragment's listener, the
 * activity closes on cancel and maps load-more requests to a view-model refresh.
 */
package com.aldenor.android.bach.collection.album

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import com.aldenor.android.bach.R
import com.aldenor.android.bach.track.ManageTrackFragment
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.widget.LoadingDialog
import com.aldenor.android.db.Track

class ManageAlbumActivity : BaseActivity2(PageRegistry.listManagementPage5), ManageTrackFragment.OnFragmentInteractionListener {
    /**
     * Null and the OK code are ignored; any other code shows its message as a toast.
     */
    object ErrorObserver: Observer<ErrorCode?> {
        override fun onChanged(it: ErrorCode?) {
            if (it != null && it != ErrorCode.getOk()){

                ToastUtil.showMessage(it.message)
            }
        }
    }

    override fun getContentLayoutRes(): Int = R.layout.activity_playlist_manage

    override fun getOverlayLayoutRes(): Int = R.layout.activity_manage_background

    private lateinit var viewModel: AlbumViewModel
    private var trackFragment: ManageTrackFragment? = null
    private lateinit var progressView: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        progressView = LoadingDialog(this)

        // The cast throws if the container holds no ManageTrackFragment, including when it holds
        // nothing at all.
        trackFragment = supportFragmentManager.findFragmentById(R.id.container) as ManageTrackFragment

        // The `!!` throws when the intent carries no "album_id", so callers must always supply it.
        val albumId = intent.getStringExtra("album_id")!!
        setScene(albumId, GroupType.Album, PageType.Detail)

        viewModel = ViewModelProviders.of(this).get(AlbumViewModel::class.java)
        viewModel.loadAlbum(albumId)
        // Null albums are skipped. Each non-null emission hides the delete button and handles,
        // shows download, and replaces the fragment's tracks with the album's tracks.
        viewModel.album.observe(this, Observer { album ->
            if (album != null) {
                trackFragment?.setDeleteVisible(false)
                trackFragment?.setDownloadVisible(true)
                trackFragment?.setFilteredTracks(album.tracks)
                trackFragment?.setHandleVisible(false)
            }
        })
        viewModel.favorite.observe(this, Observer { album ->
            trackFragment?.setSwipeEnabled(album ?: false)
        })
        viewModel.loading.observe(this, Observer { loading ->
            loading?.apply {
                when(loading) {
                    true -> progressView.show()
                    else -> progressView.cancel()
                }
            }
        })
        viewModel.errorCode.observe(this, ErrorObserver)
    }

    override fun onCancel() {
        onBackPressed()
    }

    override fun onLoadMore() {
        // The fragment's request for more items becomes refreshAlbum(false).
        viewModel.refreshAlbum(false)
    }

    override fun finish() {
        super.finish()
        // Called after finish so the bottom slide animations apply to the closing transition.
        overridePendingTransition(R.anim.common_bottom_in, R.anim.common_bottom_out)
    }

    override fun onDeleteTracks(selectedItems: Collection<Track>) {
    }
}
