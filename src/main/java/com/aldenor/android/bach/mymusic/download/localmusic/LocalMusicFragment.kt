/*
 * Shows the device's local tracks in a list that is fed by the LiveData of a fragment-scoped
 * LocalMusicViewModel. onCreate starts the load and registers the observers, and onViewCreated
 * later wires the views those observers update. Until then the null view fields make those updates
 * do nothing. A header row offers play-all, scan and manage actions, and any scan first goes
 * through a storage-permission request. Track taps hand the list to the player screen, the more
 * menu can delete tracks through the view model, and player events from the EventBus refresh the
 * rows.
 */
package com.aldenor.android.bach.mymusic.download.localmusic

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.BachApplication
import com.aldenor.android.bach.common.base.BaseFragment2
import com.aldenor.android.bach.common.datalog.datalogevents.download.SyncResultEvent
import com.aldenor.android.bach.common.datalog.datalogevents.download.SyncStatusEnum
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.db.setAudioEventData
import com.aldenor.android.bach.common.event.PlayerEvent
import com.aldenor.android.bach.playing.PlayingTrackCache
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.track.TrackMenuDialog
import com.aldenor.android.bach.track.TrackMenuListener
import com.aldenor.android.common.DataLogger
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.acp.AcpListener
import com.aldenor.android.common.acp.AcpOptions
import com.aldenor.android.common.acp.AcpRunner
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.Track
import com.ss.android.messagebus.Subscriber
import kotlinx.android.synthetic.main.local_music_fragment.*

class LocalMusicFragment: BaseFragment2(PageRegistry.localPage), DownloadTrackAdapter.TrackActionListener {

    // Kept across view recreation together with the adapter, so onViewCreated inflates and adds it
    // only when it is still null.
    private var playAllHeaderView: View? = null
    // Updated by the tracks observer; it stays null until onViewCreated looks it up in the header.
    private var playAllCountView: TextView? = null
    // This and the next two views are null until onViewCreated, so observer callbacks before then
    // only touch nulls.
    private var scanningView: View? = null
    private var scanResultView: View? = null
    private var scanningIconView: View? = null
    // Loaded in onViewCreated and started only by showScanning.
    private var rotateAnimation: Animation? = null
    // Assigned in onCreate before any observer or click handler can read it.
    private lateinit var viewModel: LocalMusicViewModel

    // Built on first use with this fragment as its TrackActionListener, so item taps come back to
    // onTrackItemClick and onTrackMoreClick.
    private val localMusicAdapter by lazy {
        DownloadTrackAdapter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the layout id is in place when the base class's onCreate
        // runs.
        setLayoutResId(R.layout.local_music_fragment)
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(LocalMusicViewModel::class.java)
        // Starts loading right away; results arrive only through the tracks LiveData observed
        // below.
        viewModel.loadTracksSince()
        // When isScanning is true the spinner shows. When it is false, the empty-scan prompt shows
        // if there are no tracks, and otherwise both scan views hide.
        viewModel.isScanning.observe(this, Observer {
            it?.let {
                if (it) {
                    showScanning()
                } else {
                    if (viewModel.isTrackListEmpty()) {
                        showScanResult()
                    } else {
                        hideAllScanViews()
                    }
                }
            }
        })

        // Every emission logs a sync status, replaces the adapter data and sets the count, e.g. 12
        // tracks gives "(12)". An empty list brings back the scan prompt.
        viewModel.tracks.observe(this, Observer {
            it?.let {
                logSyncStatus(it)
                localMusicAdapter.setNewData(it)
                playAllCountView?.text = "(${it.size})"
                if (it.isEmpty()) {
                    showScanResult()
                } else {
                    hideAllScanViews()
                }
            }
        })

        // Lets onPlayerEvent receive events; it is paired with the unregister in onDestroy.
        EventBus.register(this)

    }

    override fun onViewCreated(contentView: View, savedInstanceState: Bundle?) {
        rotateAnimation = AnimationUtils.loadAnimation(this.context,
            R.anim.common_rotate_anim)
        // Overrides whatever duration the animation resource sets, giving 800 ms per turn.
        rotateAnimation?.duration = 800
        val mLayoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
        rvLocalMusicList.layoutManager = mLayoutManager
        rvLocalMusicList.adapter = localMusicAdapter
        // Inflated with the list as parent but not attached; the adapter places it as a header
        // row.
        // The retained adapter keeps its header across view recreation, so it is added only once.
        if (playAllHeaderView == null) {
            playAllHeaderView = LayoutInflater.from(this.context).inflate(R.layout.common_playall_and_download, rvLocalMusicList, false)
            localMusicAdapter.addHeaderView(playAllHeaderView)
        }
        // Looked up again on every view creation because the header may have been created earlier.
        playAllCountView = playAllHeaderView?.findViewById(com.aldenor.android.chopin.R.id.tvPlayAllCount)
        playAllHeaderView?.findViewById<View>(R.id.ivPlayAll)?.run {
            setOnClickListener {
                // Plays the currently loaded list with the immersion engine; nothing happens if no
                // list has arrived yet.
                viewModel.tracks.value?.let {
                    val playerEngine = EnginePlayerEnum.ImmersionPlayer
                    PlayerController.playTrackList(playerEngine, this@LocalMusicFragment.context!!, it, getCurrentState())
                }
            }
        }
        // In this header the download icon is hidden and the scan icon is shown instead.
        playAllHeaderView?.findViewById<View>(com.aldenor.android.chopin.R.id.ivDownload)?.visibility = View.GONE
        playAllHeaderView?.findViewById<View>(R.id.ivScanIcon)?.visibility = View.VISIBLE
        playAllHeaderView?.findViewById<View>(R.id.ivScanIcon)?.run {
            setOnClickListener {
                requestScanPermission()
            }
        }
        playAllHeaderView?.findViewById<View>(com.aldenor.android.chopin.R.id.ivManager)?.run {
            setOnClickListener {
                navigateToSongManage()
            }
        }
        // These come from the fragment's own layout, not from the header.
        scanningView = contentView.findViewById<View>(R.id.rlScanning)
        scanningIconView = scanningView?.findViewById<View>(R.id.ivScanning)
        scanResultView = contentView.findViewById<View>(R.id.llScanResult)
        scanResultView?.findViewById<View>(R.id.tvStartScan)?.run {
            setOnClickListener {
                requestScanPermission()
            }
        }
    }

    private fun navigateToSongManage() {
        // Opens the manage screen only when there is at least one track.
        if (!viewModel.isTrackListEmpty()) {
            navigate(R.id.action_to_local_song_manage)
        }
    }

    // Asks for WRITE_EXTERNAL_STORAGE with the rationale and denied-dialog texts below. A scan
    // starts only in onGranted, and a denial leaves the screen as it is.
    private fun requestScanPermission() {
        // request permission before scan
        val application = BachApplication.app
        val options =
            AcpOptions.Builder().setPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .setRationalBtnText(application.getString(R.string.download_permission_def_rational_btn_text))
                .setRationalMessage(application.getString(R.string.download_permission_def_rational_message))
                .setDeniedCloseBtnText(application.getString(R.string.download_permission_def_denied_close_btn_text))
                .setDeniedSettingBtnText(application.getString(R.string.download_permission_def_denied_setting_btn_text))
                .setDeniedMessage(application.getString(R.string.download_permission_def_denied_message)).build()
        AcpRunner.request(
            application, options, object: AcpListener {
                override fun onGranted() {
                    viewModel.scanLocalTracks()
                }

                override fun onDenied(permissions: List<String>) {
                    // Denied
                }
            })
    }

    override fun onDestroy() {
        // Stops the spinner before the fragment goes away and leaves the bus so no more player
        // events reach it.
        scanningIconView?.clearAnimation()
        EventBus.unregister(this)
        super.onDestroy()
    }

    // The three view states below are mutually exclusive; only this one starts the rotation, and
    // the other two clear it.
    private fun showScanning() {
        scanResultView?.visibility = View.GONE
        scanningView?.visibility = View.VISIBLE
        scanningIconView?.startAnimation(rotateAnimation)
    }

    private fun showScanResult() {
        scanResultView?.visibility = View.VISIBLE
        scanningIconView?.clearAnimation()
        scanningView?.visibility = View.GONE

    }

    private fun hideAllScanViews() {
        scanResultView?.visibility = View.GONE
        scanningIconView?.clearAnimation()
        scanningView?.visibility = View.GONE
    }

    // For an empty list this logs no_local_tracks_found with 0 songs, and otherwise success with
    // the list size, e.g. 5 tracks gives success and 5. It runs on each tracks emission, so every
    // reload logs once.
    private fun logSyncStatus(t: List<Track>) {
        val syncResultEvent = SyncResultEvent()
        if (t.isEmpty()) {
            syncResultEvent.sync_status = SyncStatusEnum.no_local_tracks_found.name
            syncResultEvent.songs_num = 0
        } else {
            syncResultEvent.sync_status = SyncStatusEnum.success.name
            syncResultEvent.songs_num = t.size
        }
        DataLogger.logData(getPageTracker(), syncResultEvent)
    }

    // Tags each track with audio event data taken from the current scene state, with group_id set
    // to the track id. It then caches the whole list and opens the player with the tapped position
    // under TRACK_INDEX.
    override fun onTrackItemClick(tracks: List<Track>, position: Int) {
        for (tmpTrack in tracks) {
            val audioEventData = AudioEventData()
            audioEventData.setDatalogParams(getCurrentState())
            audioEventData.group_id = (tmpTrack.trackId)
            audioEventData.from_group_type = getCurrentState().groupType
            tmpTrack.setAudioEventData(audioEventData)
        }
        PlayingTrackCache.setTracks(tracks)
        val bundle = Bundle().apply {
            putInt("TRACK_INDEX", position)
        }
        navigate(R.id.navigation_play, bundle)
    }

    override fun onTrackMoreClick(trackInfo: Track) {
        // Only acts while the fragment is attached to an activity.
        activity?.let { fragmentActivity ->
            LocalMusicMenuListener(
                fragmentActivity,
                getCurrentState()
            ).let { trackMenuListener ->
                TrackMenuDialog
                    .Builder(fragmentActivity)
                    .apply {
                        setTrack(trackInfo)
                        // The menu gets the current user's pendingTags and userId, shows delete
                        // and hides download.
                        var user = AccountManager.getCurrentUser()
                        setUserInfo(user.pendingTags, user.userId)
                        setShowDelete(true)
                        setShowDownload(false)
                        setListener(trackMenuListener)
                        setSceneState(getCurrentState())
                    }
                    .show()
            }
        }
    }

    // Any player event redraws every row of the list.
    @Subscriber
    private fun onPlayerEvent(playerEvent: PlayerEvent)
    {
        localMusicAdapter.notifyDataSetChanged()

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Uses the fragment's router. After the base delete runs, the same tracks are removed from the
    // view model so the list and count follow.
    private inner class LocalMusicMenuListener(owner: FragmentActivity, sceneState: SceneState) : TrackMenuListener(owner, sceneState, router) {
        override fun onDelete(dialog: TrackMenuDialog, tracks: List<Track>) {
            super.onDelete(dialog, tracks)
            viewModel?.removeTracks(tracks)
        }
    }
}
