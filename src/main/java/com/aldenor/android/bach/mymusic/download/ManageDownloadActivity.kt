/*
 * Hosts a ManageTrackFragment set up for deleting only: sorting, swiping, handles and download
 * buttons are turned off. Changes to the view model's track list are pushed into the fragment. The
 * list is reloaded from the download queue every time the activity starts. Deleted tracks are
 * logged one at a time and then passed to updateTracks. MediaResult events from the bus are
 * forwarded to the view model between onCreate and onDestroy.
 */
package com.aldenor.android.bach.mymusic.download

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.analyse.group.GroupDelEvent
import com.aldenor.android.bach.R
import com.aldenor.android.bach.device.result.MediaResult
import com.aldenor.android.bach.track.ManageTrackFragment
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.db.Track
import com.bytedance.common.utility.f
import com.ss.android.messagebus.Subscriber

class ManageDownloadActivity : BaseActivity2(PageRegistry.listManagementPage1),
    ManageTrackFragment.OnFragmentInteractionListener {
    private lateinit var viewModel: DownloadTrackViewModel
    private val pageTracker: GroupEventReporter = SceneLoggerFactory.create(sceneState)
    private var trackFragment: ManageTrackFragment? = null

    override fun onCancel() {
        onBackPressed()
    }

    override fun finish() {
        super.finish()
        // The exit animation is set right after finish so that it applies to this activity
        // closing.
        overridePendingTransition(R.anim.common_bottom_in, R.anim.common_bottom_out)
    }

    override fun getContentLayoutRes(): Int = R.layout.activity_playlist_manage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setScene("", GroupType.None, PageType.Detail)
        viewModel = ViewModelProviders.of(this).get(DownloadTrackViewModel::class.java)
        EventBus.register(this)
        // The container must hold a ManageTrackFragment; otherwise this non-null cast throws.
        trackFragment = supportFragmentManager.findFragmentById(R.id.container) as ManageTrackFragment
        trackFragment?.setDeleteVisible(true)
        trackFragment?.setDownloadVisible(false)
        trackFragment?.setSortEnabled(false)
        trackFragment?.setHandleVisible(false)
        trackFragment?.setSwipeEnabled(false)
        // Bound to this activity's lifecycle, so the observer gets updates only while the activity
        // is started and is removed on destroy.
        viewModel.tracks.observe(this, Observer { list ->
            if (list != null) {
                trackFragment?.setFilteredTracks(list)
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, replacing the list; map entries from earlier loads are kept.
        viewModel.loadTracks()
    }

    override fun onDestroy() {
        EventBus.unregister(this)
        super.onDestroy()
    }

    /**
     * Logs one GroupDelEvent per selected track, using the track's id, before the tracks are
     * removed from the view model as a single batch.
     */
    override fun onDeleteTracks(selectedItems: Collection<Track>) {
        val list = ArrayList<Track>()
        for (t in selectedItems) {
            // logging
            val ge = GroupDelEvent()
            ge.group_type= GroupType.Track.label
            ge.group_id = t.trackId
            pageTracker.logData(ge)

            list.add(t)
        }
        viewModel.updateTracks(list)
    }

    @Subscriber
    fun onDownloadEvent(event: MediaResult) {
        f.c("DownloadManager", "refreshDataSet, $event")
        viewModel.handleDownloadEvent(event)
    }
}
