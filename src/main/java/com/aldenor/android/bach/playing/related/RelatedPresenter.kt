/*
 * Handles the related page's requests, navigation and event logging for RelatedFragment. It
 * forwards load requests to a RelatedViewModel scoped to the fragment and observes its
 * relatedResult, turning each emission into a fragment callback: onNetworkError for null,
 * onNoRequestResult for an empty bundle, otherwise onRelatedLoaded. Click logs read the view
 * model's latest result and its request ids, so they describe whatever was last delivered.
 * dismissLoading undoes the event bus registration and the observer set up in onCreate.
 */
package com.aldenor.android.bach.playing.related

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import com.aldenor.android.account.AccountManager
import com.aldenor.android.analyse.group.GroupClickEvent
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BasePresenter
import com.aldenor.android.bach.common.datalog.datalogevents.play.RelatedShowEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.RequestResultEvent
import com.aldenor.android.bach.common.datalog.paramenum.RequestResultEnum
import com.aldenor.android.bach.common.db.fillFromTrackInfo
import com.aldenor.android.bach.common.db.getAudioEventData
import com.aldenor.android.bach.common.repository.RelatedInfoRepository
import com.aldenor.android.bach.track.TrackMenuDialog
import com.aldenor.android.bach.track.TrackMenuListener
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.arch.MvpView
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Page
import com.aldenor.android.db.Track
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.TrackInfo

/**
 * Needs the fragment's context at construction, since context!! throws if the fragment is not
 * attached.
 */
class RelatedPresenter(private val relatedFragment: RelatedFragment) : BasePresenter<MvpView>(relatedFragment.context!!) {

    /**
     * ViewModelProviders scopes the view model to the fragment, so the same instance and its last
     * result are returned for the fragment's lifetime.
     */
    private val viewModel = ViewModelProviders.of(relatedFragment).get(RelatedViewModel::class.java)

    override fun onCreate(savedInstanceState: Bundle?, viewStateBundle: Bundle?) {
        super.onCreate(savedInstanceState, viewStateBundle)
        EventBus.register(this)

        // Observed with the fragment as lifecycle owner, so results are delivered only while it is
        // active.
        viewModel.relatedResult.observe(relatedFragment, object : Observer<RelatedInfoRepository.RelatedInfoBundle> {
            override fun onChanged(result: RelatedInfoRepository.RelatedInfoBundle?) {
                // A null result comes from the view model's reply callback and is reported as a
                // network error; trackImpression still runs below for every emission.
                if (result == null) {
                    relatedFragment.onNetworkError()
                }
                relatedFragment.trackImpression()
                if (result != null) {
                    // A bundle with count 0 is reported as no result; otherwise the request id is
                    // stored in sceneState after the fragment has taken the data.
                    if (result.count() == 0) {
                        relatedFragment.onNoRequestResult()
                    } else {
                        relatedFragment.onRelatedLoaded(result)
                        relatedFragment.sceneState.requestId = viewModel.getLatestRequestId() ?: ""
                    }
                }
            }
        })
    }

    override fun dismissLoading() {
        super.dismissLoading()
        // Stops event bus delivery and result observation, so later results reach no callback.
        EventBus.unregister(this)
        viewModel.relatedResult.removeObservers(relatedFragment)
    }

    fun openAlbum(albumInfo: AlbumInfo) {
        val bundle = Bundle()
        // Passes the album id and its picture to the album destination; openPlaylist does the same
        // with the playlist id and cover.
        bundle.putSerializable("album_id", albumInfo.id)
        bundle.putParcelable("EXTRA_IMG_URL", albumInfo.urlPic)
        relatedFragment.navigate(R.id.action_to_album, bundle)
    }

    fun openPlaylist(playlistInfo: PlaylistInfo) {
        val bundle = Bundle()
        bundle.putSerializable("playlist_id", playlistInfo.id)
        bundle.putParcelable("EXTRA_IMG_URL", playlistInfo.urlCover)
        relatedFragment.navigate(R.id.action_to_playlist, bundle)
    }

    fun openTrackMenu(position: Int, data: ArrayList<BaseInfo>?) {
        if (data == null || data.isEmpty()) {
            return
        }

        if (position < 0 || position >= data.size) {
            return
        }
        val trackInfo = data[position] as? TrackInfo
        if (trackInfo == null || !trackInfo.hasCopyRight()) {
            ToastUtil.showMessage(R.string.track_list_item_not_playable)
            return
        }

        val activity = relatedFragment.activity
        // Without an activity, as when the fragment is detached, no menu is shown.
        if (activity != null) {
            val track = Track()
            track.fillFromTrackInfo(trackInfo)
            // The menu works on a new Track filled from the item, carries the current user's
            // pending tags and id, and hides delete.
            val listener = TrackMenuListener(activity, sceneState, relatedFragment.router)
            val builder = TrackMenuDialog.Builder(activity, true)
            builder.setTrack(track)
            val user = AccountManager.getCurrentUser()
            builder.setUserInfo(user.pendingTags, user.userId)
            builder.setShowDelete(false)
            builder.setListener(listener)
            builder.setSceneState(sceneState)
            builder.show()
        }
    }

    fun loadRelated(trackId: String) {
        viewModel.loadRelated(trackId)
    }

    fun logGroupClick(groupId: String, groupType: GroupType, track: Track) {
        // The request id is looked up for this item's id; when none is found an empty string is
        // logged.
        var sourceId = viewModel.getRequestIdFor(groupId)
        val event = GroupClickEvent()
        // The source is always the related track, logged as a Track group.
        event.from_group_id = track.trackId
        event.from_group_type = GroupType.Track
        event.group_id = groupId
        event.group_type = groupType
        event.from_page = sceneState.next?.page ?: Page.empty()
        event.page = sceneState.page ?: Page.empty()
        event.request_id = sourceId ?: ""
        // Position within its section of the latest result, e.g. the second album logs "1", or
        // "-1" when it is not found.
        event.click_pos = indexOfGroup(groupType, groupId).toString()
        event.scene = sceneState.scene
        eventLog.logData(event)
    }

    fun indexOfGroup(groupType: GroupType, groupId: String): Int {
        // Searches the latest delivered bundle and returns the first matching index, or -1 when
        // there is no bundle, no list or no match.
        when (groupType) {
            GroupType.Track -> {
                val results = viewModel.relatedResult.value ?: return -1
                results.tracks?.forEachIndexed { index, value ->
                    if (value.getInfoId() == groupId) {
                        return index
                    }
                }
                return -1
            }
            // Albums and playlists share the trackSets list, so their positions count together.
            GroupType.Album,  GroupType.Playlist-> {
                val results = viewModel.relatedResult.value ?: return -1
                results.trackSets?.forEachIndexed { index, value ->
                    if (value.getInfoId() == groupId) {
                        return index
                    }
                }
                return -1
            }
            GroupType.Artist -> {
                val results = viewModel.relatedResult.value ?: return -1
                results.artists?.forEachIndexed { index, value ->
                    if (value.getInfoId() == groupId) {
                        return index
                    }
                }
                return -1
            }
            else -> {
                return -1
            }
        }
    }

    fun logRequestResult(currentTrack: Track, result: RequestResultEnum) {
        var audioEventData = currentTrack.getAudioEventData()
        // Tracks without audio event data log nothing.
        if (audioEventData == null) {
            return
        }
        val event = RequestResultEvent()
        event.from_group_id = audioEventData.from_group_id
        event.from_group_type = audioEventData.from_group_type
        event.group_id = currentTrack.trackId
        event.scene = audioEventData.scene
        event.group_type = GroupType.Track
        // Uses the repository's latest request id, not one looked up for this track.
        event.request_id = viewModel.getLatestRequestId() ?: ""
        // The status is logged as the enum's name, e.g. no_network.
        event.request_result_status = result.name
        eventLog.logData(event)
    }

    fun logRelatedShow(currentTrack: Track) {
        // Same fields as logRequestResult without a status, and likewise skipped when there is no
        // audio event data.
        var audioEventData = currentTrack.getAudioEventData()
        if (audioEventData == null) {
            return
        }
        val event = RelatedShowEvent()
        event.from_group_id = audioEventData.from_group_id
        event.from_group_type = audioEventData.from_group_type
        event.group_id = currentTrack.trackId
        event.scene = audioEventData.scene
        event.group_type = GroupType.Track
        event.request_id = viewModel.getLatestRequestId() ?: ""
        eventLog.logData(event)
    }


}
