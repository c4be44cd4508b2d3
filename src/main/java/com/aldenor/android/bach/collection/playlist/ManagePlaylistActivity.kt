/*
 * Hosts a manage-tracks fragment for one playlist and ties it to a PlaylistViewModel. onCreate
 * loads the playlist named by the intent and observes the view model. Playlist data sets the
 * fragment's tracks and owner-only delete and handle controls, loading toggles swipe, and progress
 * shows or hides a dialog. Errors become toasts, and delete results update the list and log one
 * removal event per deleted track. The fragment calls back to delete, cancel or load more, and on
 * destroy its current list is saved through the view model.
 */
package com.aldenor.android.bach.collection.playlist

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import com.aldenor.android.account.AccountManager
import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.datalog.datalogevents.playlist.RemoveFromPlaylistEvent
import com.aldenor.android.bach.common.datalog.paramenum.HttpRequestResultEnum
import com.aldenor.android.bach.track.ManageTrackFragment
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.widget.LoadingDialog
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.bytedance.apm.agent.instrumentation.ActivityInstrumentation
import com.bytedance.apm.agent.instrumentation.PageInstrumentation

class ManagePlaylistActivity : BaseActivity2(PageRegistry.listManagementPage2),
    ManageTrackFragment.OnFragmentInteractionListener {

    private var trackFragment: ManageTrackFragment? = null
    private lateinit var viewModel: PlaylistViewModel
    private lateinit var progressView: LoadingDialog
    /**
     * Holds the selection from the latest onDeleteTracks; it stays empty until then, so a result
     * arriving earlier logs nothing.
     */
    private var deletedTracks: List<Track> = emptyList()
    /**
     * Built during construction, so the state it captures is read before setScene in onCreate
     * runs.
     */
    private val eventLogger: GroupEventReporter = SceneLoggerFactory.create(getCurrentState())

    override fun onCreate(savedInstanceState: Bundle?) {
        // The trace call with true here pairs with the one passing false at the end of onCreate,
        // bracketing the whole method.
        PageInstrumentation.onAction("com.aldenor.android.bach.collection.playlist.ManagePlaylistActivity", "onCreate")
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.collection.playlist.ManagePlaylistActivity", "onCreate", true)
        super.onCreate(savedInstanceState)
        progressView = LoadingDialog(this)
        // The plain cast throws if the container does not hold a ManageTrackFragment.
        trackFragment = supportFragmentManager.findFragmentById(R.id.container) as ManageTrackFragment
        // A missing extra becomes an empty id, which is still used for the scene and the load.
        val playlistId = intent.getStringExtra("playlist_id") ?: ""
        setScene(playlistId, GroupType.Playlist, PageType.Detail)
        viewModel = ViewModelProviders.of(this).get(PlaylistViewModel::class.java)
        // Loading starts before the observers attach; LiveData hands each new observer the latest
        // value, so an early result is not lost.
        viewModel.loadPlaylist(playlistId)
        viewModel.playlist.observe(this, object : Observer<PlaylistEntity> {

            override fun onChanged(playlist: PlaylistEntity?) {
                if (playlist != null) {
                    // Only the owner, whose session key equals the playlist owner id, gets the
                    // delete button and the handles.
                    val isOwner = AccountManager.getSessionKey() == playlist.ownerId
                    trackFragment?.setDeleteVisible(isOwner)
                    trackFragment?.setFilteredTracks(playlist.tracks)
                    trackFragment?.setHandleVisible(isOwner)
                    trackFragment?.setPlaylistId(playlistId)
                }
            }
        })
        viewModel.loading.observe(this, object : Observer<Boolean> {
            override fun onChanged(isLoading: Boolean?) {
                // Swipe is enabled while loading reports true; null counts as false.
                trackFragment?.setSwipeEnabled(isLoading ?: false)
            }
        })
        viewModel.progressVisible.observe(this, object : Observer<Boolean> {
            override fun onChanged(show: Boolean?) {
                // A null value leaves the dialog as it is.
                if (show != null) {
                    if (show) {
                        progressView.show()
                    } else {
                        progressView.dismiss()
                    }
                }
            }
        })
        // One shared stateless observer turns every non-ok error code into a toast.
        viewModel.errorCode.observe(this, ErrorToastObserver)
        viewModel.tracksResult.observe(
            this,
            object : Observer<Pair<ErrorCode, List<Track>>> {
            override fun onChanged(tracksResult: Pair<ErrorCode, List<Track>>?) {
                if (tracksResult != null) {
                    // The fragment list is updated only on success (the tracks that stay). A removal
                    // event is logged for every deleted track either way, tagged success or server_exception.
                    val requestResult = if (tracksResult.first == ErrorCode.getOk()) {
                        trackFragment?.updateTracks(tracksResult.second)
                        HttpRequestResultEnum.success.name
                    } else HttpRequestResultEnum.server_exception.name
                    // Logs against the selection most recently stored by onDeleteTracks, each
                    // event marked with the Detail position.
                    deletedTracks.forEach {
                        eventLogger.logData(RemoveFromPlaylistEvent.create(it.trackId,
                                GroupType.Track, requestResult).apply {
                            position = PageType.Detail
                        })
                    }
                }
            }
        })
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.collection.playlist.ManagePlaylistActivity", "onCreate", false)
    }

    override fun onDeleteTracks(selectedItems: Collection<Track>) {
        // Stored before the request so the result observer knows which tracks to log.
        deletedTracks = selectedItems.toList()
        viewModel.deleteTracks(deletedTracks)
    }

    override fun onCancel() {
        onBackPressed()
    }

    override fun onLoadMore() {
        // Always passes false to the view model, whatever the fragment's state.
        viewModel.setLoadMore(false)
    }

    override fun onDestroy() {
        // The save runs before super.onDestroy and is skipped when there is no fragment or no
        // list.
        val tracks = trackFragment?.tracks
        if (tracks != null) {
            viewModel.saveTracks(tracks)
        }
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // Applied after super.finish so the exit uses the bottom slide animations.
        overridePendingTransition(R.anim.common_bottom_in, R.anim.common_bottom_out)
    }

    override fun getOverlayLayoutRes(): Int {
        return R.layout.activity_manage_background
    }

    override fun getContentLayoutRes(): Int {
        return R.layout.activity_playlist_manage
    }

    override fun onResume() {
        PageInstrumentation.onAction("com.aldenor.android.bach.collection.playlist.ManagePlaylistActivity", "onResume")
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.collection.playlist.ManagePlaylistActivity", "onResume", true)
        super.onResume()
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.collection.playlist.ManagePlaylistActivity", "onResume", false)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.collection.playlist.ManagePlaylistActivity", "onWindowFocusChanged", true)
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * A singleton object that holds no activity reference; null and ok codes show nothing.
     */
    private object ErrorToastObserver : Observer<ErrorCode> {

        override fun onChanged(errCode: ErrorCode?) {
            if (errCode != null && errCode != ErrorCode.getOk()) {
                ToastUtil.showMessage(errCode.message)
            }
        }
    }
}
