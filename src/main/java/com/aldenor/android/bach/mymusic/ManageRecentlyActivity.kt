/*
 * Shows the recently played tracks in a ManageTrackFragment so the user can select some and remove
 * them. The tracks, the errors and the loading state come from RecentViewModel. onCreate finds the
 * fragment, gets the view model, asks for a refresh, and then attaches three observers. The track
 * observer fills the fragment and puts it in delete mode. The loading observer shows or cancels a
 * LoadingDialog. The error observer shows a toast. When the user confirms a deletion in the
 * fragment, the selected tracks go to RecentViewModel.addTracks.
 */
package com.aldenor.android.bach.mymusic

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

class ManageRecentlyActivity : BaseActivity2(PageRegistry.listManagementPage3), ManageTrackFragment.OnFragmentInteractionListener {
    /**
     * A stateless singleton, so every activity instance shares it. It shows a toast only for Track
     * errors that differ from ErrorCode.getOk(). It ignores null pairs and all other group types.
     */
    object ErrorMessageObserver : Observer<Pair<GroupType, ErrorCode>> {
        private fun showError(pair: Pair<GroupType, ErrorCode>?) {
            if (pair != null) {
                when (pair.first) {
                    GroupType.Track -> if (pair.second != ErrorCode.getOk()) {
                        ToastUtil.showMessage(pair.second.message)
                    }
                    else -> {}
                }
            }
        }

        override fun onChanged(pair: Pair<GroupType, ErrorCode>?) {
            showError(pair)
        }
    }

    private lateinit var progressView: LoadingDialog
    private var trackFragment: ManageTrackFragment? = null
    private lateinit var recentViewModel: RecentViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setScene("", GroupType.None, PageType.Detail)
        progressView = LoadingDialog(this)
        // Expects the layout's container to hold a ManageTrackFragment. The field is nullable, but
        // the calls below go through safe calls.
        trackFragment = supportFragmentManager.findFragmentById(R.id.container) as ManageTrackFragment
        recentViewModel = ViewModelProviders.of(this).get(RecentViewModel::class.java)
        // The refresh is requested before the observers attach. Nothing is lost, because LiveData
        // delivers its latest value to an observer once it becomes active.
        recentViewModel.refreshTracks()
        // Every non-null list sets the fragment's mode again: delete shown, drag handle hidden,
        // swipe off.
        recentViewModel.tracksLiveData.observe(this, Observer {
            it?.let {
                trackFragment?.setDeleteVisible(true)
                trackFragment?.setFilteredTracks(it)
                trackFragment?.setHandleVisible(false)
                trackFragment?.setSwipeEnabled(false)
            }
        })
        // Loading events are pairs of a group and a flag. Only Track pairs show or cancel the
        // dialog.
        recentViewModel.loadingLiveData.observe(this, Observer {
            it?.let {
                when (it.first) {
                    GroupType.Track -> if (it.second) {
                        progressView.show()
                    } else {
                        progressView.cancel()
                    }
                    else -> {}
                }
            }
        })
        recentViewModel.errorLiveData.observe(this, ErrorMessageObserver)
    }

    override fun onDeleteTracks(selectedItems: Collection<Track>) {
        super.onDeleteTracks(selectedItems)
        // addTracks passes the selection to deleteTracksFromRecentlyPlayed. So, despite its name,
        // it removes these tracks from the recent list.
        recentViewModel.addTracks(selectedItems)
    }

    override fun onCancel() {
        onBackPressed()
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish() so that the bottom slide animation plays for the closing
        // transition.
        overridePendingTransition(R.anim.common_bottom_in, R.anim.common_bottom_out)
    }

    override fun getOverlayLayoutRes(): Int = R.layout.activity_manage_background

    override fun getContentLayoutRes(): Int = R.layout.activity_playlist_manage
}
