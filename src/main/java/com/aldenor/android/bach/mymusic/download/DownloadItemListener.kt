/*
 * Routes taps, long presses and adapter callbacks on the download list to playback, starting a
 * download, cancelling one or opening the track menu. For each tap it looks up the track's media
 * status through DownloadManager.getOrCreateMedia, keyed by title, and picks the action from that
 * status. Playing builds a queue of downloaded tracks only, stores it in PlayingTrackCache and
 * navigates to the play screen with an index. Deleting from the menu logs one event per track and
 * then hands the tracks to the view model.
 */
package com.aldenor.android.bach.mymusic.download

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.View
import com.aldenor.android.account.AccountManager
import com.aldenor.android.analyse.group.GroupDelEvent
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.datalog.datalogevents.download.DownloadEvent
import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.bach.mymusic.adapter.MyMusicDownloadAdapter
import com.aldenor.android.bach.playing.PlayingTrackCache
import com.aldenor.android.bach.track.TrackMenuDialog
import com.aldenor.android.bach.track.TrackMenuListener
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Navigator2
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.Track
import com.chad.library.adapter.base.BaseQuickAdapter

class DownloadItemListener(private val page: MyMusicDownloadFragment, val viewModel: DownloadTrackViewModel) :
    MyMusicDownloadAdapter.DownloadListener, BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemLongClickListener {
    /**
     * Read once at construction. Because the fragment's adapter is lazy, this creates it, so the
     * fragment must already have a context.
     */
    private val downloadAdapter = page.downloadAdapter
    private val currentContext = page.getPageTracker()

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        handleItemClick(position, false)
    }

    override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int): Boolean {
        handleItemClick(position, true)
        // Returning true marks the long press as handled.
        return true
    }

    fun handleItemClick(position: Int, showDialog: Boolean) {
        // Stale or out-of-range positions return silently. For example, with 5 items only 0..4
        // pass.
        if (position < 0 || position > downloadAdapter.data.size - 1) {
            return
        }
        val track = downloadAdapter.data[position] ?: return
        val media = DownloadManager.getOrCreateMedia(track.title, 1)
        // 3: downloaded, 4: download can be started, otherwise still downloading
        when (media.status) {
            3 -> {
                if (showDialog) {
                    showDownloadedTrackMenu(track)
                } else {
                    playFromTrack(track)
                }
            }
            // Status 4 goes through onPlay, which logs a download event and starts the download
            // rather than playing.
            4 -> {
                onPlay(track)
            }
            else -> {
                ToastUtil.showMessage(R.string.download_status_downloading)
            }
        }
    }

    override fun onDelete(item: Track) {
        // Cancellation is keyed by title, the same key getOrCreateMedia uses.
        DownloadManager.cancelDownload(item.title)
    }

    private fun showDownloadedTrackMenu(track: Track) {
        page.activity?.let { activity ->
            showTrackMenuDialog(activity, page.sceneState, page.router, track)
        }
    }

    /**
     * The menu offers delete and hides download because the track is already local. Deletions come
     * back through TrackMenuCallback.
     */
    private fun showTrackMenuDialog(activity: FragmentActivity, sceneState: SceneState, router: Navigator2, track: Track) {
        val callback = TrackMenuCallback(activity, sceneState, router)
        val builder = TrackMenuDialog.Builder(activity)
        builder.setTrack(track)
        val user = AccountManager.getCurrentUser()
        builder.setUserInfo(user.pendingTags, user.userId)
        builder.setShowDelete(true)
        builder.setShowDownload(false)
        builder.setListener(callback)
        builder.setSceneState(sceneState)
        builder.show()
    }

    private fun playFromTrack(track: Track) {
        // The queue holds only status-3 tracks, so the index is relative to the filtered list. For
        // example, data [A downloading, B done, C done] with C tapped gives queue [B, C] and
        // TRACK_INDEX 1.
        val allLocalMusic: List<Track> = downloadAdapter.data.filter { item ->
            DownloadManager.getOrCreateMedia(item.title, 1).status == 3
        }
        val trackIndex = allLocalMusic.indexOf(track)
        PlayingTrackCache.setTracks(allLocalMusic)
        val bundle = Bundle()
        bundle.putInt("TRACK_INDEX", trackIndex)
        page.navigate(R.id.navigation_play, bundle)
        // statistic
        currentContext.logGroupClick(track.trackId, GroupType.Track)
    }

    override fun onDetail(trackInfo: Track) {
        // Mutates the passed Track so it is flagged unavailable before the same menu opens.
        trackInfo.also { it.isAvailable = false }
        page.activity?.let { activity ->
            showTrackMenuDialog(activity, page.sceneState, page.router, trackInfo)
        }
    }

    /**
     * Logs a single-track download event (is_download_all = 0) and starts the download at the
     * track's own quality. Nothing starts if the fragment is detached.
     */
    override fun onPlay(item: Track) {
        // statistic
        val downloadEvent = DownloadEvent()
        downloadEvent.is_download_all = 0
        downloadEvent.group_id = item.trackId
        downloadEvent.group_type = GroupType.Track
        downloadEvent.track_quality = item.quality.name
        currentContext.logData(downloadEvent)
        page.activity?.let { activity ->
            DownloadManager.downloadTrack(activity, item, item.quality)
        }
    }

    private inner class TrackMenuCallback(
        activity: FragmentActivity,
        sceneState: SceneState,
        router: Navigator2
    ) : TrackMenuListener(activity, sceneState, router) {
        /**
         * The base deletion runs first, then one GroupDelEvent is logged per selected track, then
         * the view model is updated with the same list.
         */
        override fun onDelete(menuDialog: TrackMenuDialog, selectedIds: List<Track>) {
            super.onDelete(menuDialog, selectedIds)
            selectedIds.forEach {
                val groupDelEvent = GroupDelEvent()
                groupDelEvent.group_type = GroupType.Track.label
                groupDelEvent.group_id = it.trackId
                currentContext.logData(groupDelEvent)
            }
            viewModel.updateTracks(selectedIds) // 删除歌曲
        }
    }

    companion object
}
