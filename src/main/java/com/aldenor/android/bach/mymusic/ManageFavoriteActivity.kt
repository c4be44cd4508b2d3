/*
 * Shows a user's favorite tracks in ManageTrackFragment so they can be removed in bulk. onCreate
 * reads the user id and delete flag from the intent, asks FavoriteTrackViewModel to load, and
 * pushes each non-null list into the fragment. The fragment calls back through
 * OnFragmentInteractionListener. onDeleteTracks hands the selection to the view model, which
 * updates the same list this activity observes.
 */
package com.aldenor.android.bach.mymusic

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.bach.R
import com.aldenor.android.bach.track.ManageTrackFragment
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.widget.LoadingDialog
import com.aldenor.android.db.Track
import com.bytedance.common.utility.f

class ManageFavoriteActivity : BaseActivity2(PageRegistry.listManagementPage4), ManageTrackFragment.OnFragmentInteractionListener {
    private var fragment: ManageTrackFragment? = null
    private val analytics = SceneLoggerFactory.create(sceneState)

    private var dialog: LoadingDialog? = null
    private lateinit var viewModel: FavoriteTrackViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setScene("", GroupType.None, PageType.Detail)
        dialog = LoadingDialog(this)

        // The cast is non-null, so R.id.container must hold a ManageTrackFragment or onCreate
        // throws.
        fragment = supportFragmentManager.findFragmentById(R.id.container) as ManageTrackFragment
        // A missing user_id becomes an empty string, and that string is then used as the uid.
        val uid = intent.getStringExtra("user_id") ?: ""
        val enableDelete = intent.getBooleanExtra("enable_delete", true)

        viewModel = ViewModelProviders.of(this).get(FavoriteTrackViewModel::class.java)
        // ViewModelProviders keeps the view model across configuration changes, but this call runs
        // in every onCreate, so a rotation fetches the list again.
        viewModel.loadTracks(uid)
        viewModel.tracksLiveData.a(this, Observer {
            if (it != null) {
                // These settings are applied again on every emission, including the shorter list
                // after a delete: delete follows the intent flag (default true), handles are
                // hidden and swipe is off.
                fragment?.setDeleteVisible(enableDelete)
                fragment?.setFilteredTracks(it)
                fragment?.setHandleVisible(false)
                fragment?.setSwipeEnabled(false)
            }
        })
    }

    override fun onCancel() {
        onBackPressed()
    }

    /**
     * Nothing to page: the view model only issues the single loadTracks request.
     */
    override fun onLoadMore() {
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the bottom slide animations replace the default exit
        // transition.
        overridePendingTransition(R.anim.common_bottom_in, R.anim.common_bottom_out)
    }

    override fun onDeleteTracks(selectedItems: Collection<Track>) {
        f.e("CollectWork", "doDelete tracks: ${selectedItems.size}")
        viewModel.removeTracks(selectedItems)
        // One analytics event is sent per removed track, after the view model has already dropped
        // the tracks from its list.
        selectedItems.forEach { track ->
            analytics.logGroupShow(track.trackId, GroupType.Track)
        }
    }

    override fun getContentLayoutRes(): Int {
        return R.layout.activity_playlist_manage
    }

    override fun getOverlayLayoutRes(): Int {
        return R.layout.activity_manage_background
    }
}
