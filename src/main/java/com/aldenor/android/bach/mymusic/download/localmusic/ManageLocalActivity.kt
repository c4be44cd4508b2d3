/*
 * Screen for managing local tracks. It hosts a ManageTrackFragment from its layout, loads tracks
 * through LocalMusicViewModel and passes every non-null list change to the fragment. Only the
 * delete action is enabled; handle, swipe, add-to and download are switched off. Deleting goes
 * back to the ViewModel, cancelling acts as back, and finishing plays the bottom in/out animation.
 */
package com.aldenor.android.bach.mymusic.download.localmusic

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import com.aldenor.android.bach.R
import com.aldenor.android.bach.track.ManageTrackFragment
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.widget.LoadingDialog
import com.aldenor.android.db.Track

class ManageLocalActivity: BaseActivity2(PageRegistry.listManagementPage9), ManageTrackFragment.OnFragmentInteractionListener {

    private var loadingView: LoadingDialog? = null
    private var manageFragment: ManageTrackFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // viewModel is lateinit, so it must be set here before anything uses it, onDeleteTracks
        // included.
        this.viewModel = ViewModelProviders.of(this).get(LocalMusicViewModel::class.java)
        setScene("", GroupType.None, PageType.Detail)
        loadingView = LoadingDialog(this)
        // The cast is non-nullable, so the container must already hold a ManageTrackFragment once
        // super.onCreate has returned.
        manageFragment = supportFragmentManager.findFragmentById(R.id.container) as ManageTrackFragment
        // Loading starts before observing. Because LiveData gives its latest value to a new active
        // observer, a result that comes early still reaches the fragment.
        viewModel.loadTracksSince()
        viewModel.tracks.observe(this, Observer<MutableList<Track>> { list ->
            if (list != null) manageFragment?.setFilteredTracks(list)
        })
        manageFragment?.setDeleteVisible(true)
        manageFragment?.setHandleVisible(false)
        manageFragment?.setSwipeEnabled(false)
        manageFragment?.setAddToVisible(false)
        manageFragment?.setDownloadVisible(false)
    }


    private lateinit var viewModel: LocalMusicViewModel

    override fun onDeleteTracks(selectedItems: Collection<Track>) {
        viewModel.removeTracks(selectedItems)
    }

    override fun onCancel() {
        onBackPressed()
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish so that the exit uses the bottom animations.
        overridePendingTransition(R.anim.common_bottom_in, R.anim.common_bottom_out)
    }

    override fun getOverlayLayoutRes(): Int {
        return R.layout.activity_manage_background
    }

    override fun getContentLayoutRes(): Int {
        return R.layout.activity_playlist_manage
    }
}
