/*
 * Handles the actions chosen in a TrackMenuDialog for a list of tracks. Play-next inserts into the
 * immersion player directly, and download hands the tracks to DownloadManager. Collecting, adding
 * to a playlist and creating a playlist go through the activity-scoped TrackMenuViewModel. Its
 * LiveData values are observed in init to show a loading dialog and result toasts, so those
 * outcomes arrive after the action methods return. Each action also logs analytics events built
 * from sceneState.
 */
package com.aldenor.android.bach.track

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.FragmentActivity
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.analyse.group.GroupCollectEvent
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.datalog.datalogevents.download.DownloadEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.datalog.datalogevents.playlist.AddToCurrentPlaylistEvent
import com.aldenor.android.bach.common.db.getAudioEventData
import com.aldenor.android.bach.common.db.setAudioEventData
import com.aldenor.android.bach.common.widget.ToastHelper
import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Navigator2
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.common.widget.LoadingDialog
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.enums.QUALITY
import java.lang.ref.WeakReference

open class TrackMenuListener(private val owner: FragmentActivity,
                             private val sceneState: SceneState,
                             private val router: Navigator2) : TrackMenuDialog.Listener {

    private val eventLogger = SceneLoggerFactory.create(sceneState)

    /**
     * Reused across loading cycles by showLoadingDialog; it is dismissed, not cleared, when
     * loading ends.
     */
    private var loadingDialog: LoadingDialog? = null
    private val viewModel: TrackMenuViewModel
    /**
     * Weak so a finished dialog can still be collected; set by onAddToPlaylist and
     * onCreatePlaylist and read only by dismissDialog.
     */
    private var dialogRef: WeakReference<TrackMenuDialog>? = null

    init {
        // The view model is shared by every listener built for the same activity. Observers left
        // by an earlier instance are therefore removed and its state reset before new ones are
        // attached; otherwise each result would toast once per instance.
        viewModel = ViewModelProviders.of(owner)[TrackMenuViewModel::class.java]

        viewModel.loading.removeObservers(owner)
        viewModel.createResult.removeObservers(owner)
        viewModel.playlistResult.removeObservers(owner)
        viewModel.addTrackResult.removeObservers(owner)
        viewModel.collectResult.removeObservers(owner)

        viewModel.reset()
        viewModel.analyseLogger = eventLogger
        viewModel.loading.observe(owner, Observer<Boolean> { it ->
            val loading = it ?: false
            if (!loading) {
                loadingDialog?.dismiss()
            } else {
                loadingDialog = showLoadingDialog()
            }
        })

        // --> 添加歌曲到歌单
        viewModel.createResult.observe(owner, Observer<ErrorCode> { errorCode ->
            val resId = if (errorCode?.code == ErrorCode.getOk().code) {
                // Chosen when the code equals the ok code; null or any code other than the network
                // one falls through to the failure message.
                R.string.playlist_message_add_track_to_playlist_successfully
            } else if (errorCode?.code == ErrorCode.getNetworkError().code) {
                /* Network not stable */
                R.string.common_network_unstable
            } else {
                R.string.playlist_message_add_track_to_playlist_faile
            }
            ToastUtil.showMessage(resId)
        })

        // --> 创建歌单成功
        viewModel.playlistResult.observe(owner, Observer<ErrorCode> { errorCode ->
            if (errorCode?.code == ErrorCode.getOk().code) {
                // Close the parent dialog
                dismissDialog()
                // On ok the menu closes before the toast. A sensitive-words code shows the
                // server's message, and any other code, including null, shows nothing.
                ToastUtil.showMessage(R.string.playlist_message_create_playlist_successfully)
            } else if (errorCode?.code == ErrorCode.getNetworkError().code) {
                /* Network not stable */
                ToastUtil.showMessage(R.string.common_network_unstable)
            } else if (errorCode?.code == ErrorCode.getSensitiveWords().code) {
                ToastHelper.showToast(owner, errorCode?.message)
            }
        })

        // Unlike the other observers, this one compares whole ErrorCode values. A non-ok,
        // non-network code shows its own message, or the server-error string when it has none; a
        // null value also shows the server-error string.
        viewModel.collectResult.observe(owner, Observer<ErrorCode> { errorCode ->
            val message = when {
                errorCode == ErrorCode.getOk() -> owner.getString(R.string.added_to_collection)
                errorCode == ErrorCode.getNetworkError() -> owner.getString(R.string.common_network_unstable)
                errorCode != null -> errorCode.message ?: owner.getString(R.string.ss_error_server_error)
                else -> owner.getString(R.string.ss_error_server_error)
            }

            ToastUtil.showMessage(message)
        })
    }

    private fun showLoadingDialog(): LoadingDialog? {
        // Reuses the existing dialog when there is one and only calls show when it is not already
        // visible, so repeated true values never stack dialogs.
        val dialog = loadingDialog ?: LoadingDialog(owner)
        dialog.setCancelable(true)
        if (!dialog.isShowing) {
            dialog.show()
        }

        return dialog
    }

    override fun onAddToPlayNext(dialog: TrackMenuDialog, tracks: List<Track>) {
        // The menu closes first. Each track then gets scene-based AudioEventData attached before
        // insertion, and an add-to-current-playlist event is logged for it.
        dialog.dismiss()
        for (t in tracks) {

            val audioEventData = AudioEventData()
            audioEventData.setDatalogParams(sceneState)

            audioEventData.group_id = t.trackId
            audioEventData.click_pos = 0
            audioEventData.requestId = sceneState.requestId
            AddToCurrentPlaylistEvent().apply {
                from_group_id = sceneState.groupId
                from_group_type = sceneState.groupType
                group_id = t.trackId
                group_type = GroupType.Track
            }.run {
                eventLogger.logData(this)
            }

            t.setAudioEventData(audioEventData)

            // Add the track to player
            PlayerController.insertTrack(EnginePlayerEnum.ImmersionPlayer, t)

            // After inserting, the immersion player is stopped when it is the active engine, its
            // list holds exactly one track and it is repeating.
            if (PlayerController.currentEngine == EnginePlayerEnum.ImmersionPlayer) {
                if (PlayerController.getPlayList(EnginePlayerEnum.ImmersionPlayer).size == 1){
                    if (PlayerController.isRepeating(EnginePlayerEnum.ImmersionPlayer)){
                        PlayerController.stopPlayer(EnginePlayerEnum.ImmersionPlayer)
                    }
                }
            }
        }
        // One toast for the whole batch, after every track is inserted.
        ToastUtil.showMessage(R.string.play_add_next_success)
    }

    override fun onAddToPlaylist(dialog: TrackMenuDialog, tracks: List<Track>, target: PlaylistEntity) {
        // This method leaves the menu open while the request runs.
        dialogRef = WeakReference<TrackMenuDialog>(dialog)
        viewModel.addTracksToPlaylist(tracks, target.playlistId, sceneState)
    }

    override fun onDownload(dialog: TrackMenuDialog, tracks: List<Track>, type: QUALITY) {
        dialog.dismiss()
        // Each track's quality is set to the chosen type inside the event builder, before
        // DownloadManager receives the list.
        tracks.forEach {
            DownloadEvent().apply {
                is_download_all = 0
                it.quality = type
                track_quality = when (type) {
                    QUALITY.highest, QUALITY.higher -> it.lowBitRate.quality
                    QUALITY.medium -> it.mediumBitRate.quality
                    else -> it.highBitRate.quality
                }
                from_group_id = sceneState.groupId
                from_group_type = sceneState.groupType
                group_id = it.trackId
                group_type = GroupType.Track
                position = sceneState.pageType
            }.run {
                eventLogger.logData(this)
            }
        }

        // A false result is shown as the repeat-download message.
        if (!DownloadManager.downloadTracks(owner, tracks.toList(), type)) {
            ToastUtil.showMessage(R.string.download_repeat)
        }
    }

    override fun onCancel(dialog: TrackMenuDialog, tracks: List<Track>) = dialog.dismiss()

    override fun onLoginRequired() {
        Bundle().apply {
            putParcelable("from_page", sceneState as Parcelable)
        }.run {
            router.navigate(R.id.action_to_login)
        }
    }

    override fun onCollect(dialog: TrackMenuDialog, tracks: List<Track>) {
        // Only tracks whose isAvailable is false are gathered. When there are none, a toast is
        // shown and no request or event is sent.
        dialog.dismiss()
        val favourTracks = mutableListOf<Track>()
        for (t in tracks) {
            if (!t.isAvailable) {
                favourTracks.add(t)
            }
        }

        if (favourTracks.isEmpty()) {
            ToastUtil.showMessage(R.string.playlist_message_track_collected)
            return
        }

        viewModel.collectTracks(favourTracks)
        favourTracks.forEach {
            val event = GroupCollectEvent().apply {
                this.group_type = GroupType.Track
                this.group_id = it.trackId
                this.is_favorite = 1
            }

            // When the track carries AudioEventData, its source fields are copied into the event;
            // the second logData argument is true only when the track has none.
            it.getAudioEventData()?.run {
                event.from_group_id = from_group_id
                event.from_group_type = from_group_type
                event.from_page = from_page
                event.scene = scene
                event.position = position
                event.request_id = requestId
            }

            eventLogger.logData(
                    event,
                    it.getAudioEventData() == null)
        }
    }

    override fun onCreatePlaylist(dialog: TrackMenuDialog, tracks: List<Track>, title: String, isPrivate: Boolean) {
        // Held so that an ok playlistResult can close this dialog through dismissDialog.
        dialogRef = WeakReference(dialog)
        viewModel.createPlaylist(tracks, title, isPrivate, sceneState)
    }

    private fun dismissDialog() {
        // The weak reference may already be cleared, and a dialog that is no longer showing is
        // left alone.
        dialogRef?.get()?.run {
            if (isShowing) {
                dismiss()
            }
        }
    }
}
