/*
 * Shows content related to the track playing in the immersion player: tracks, artists, and albums
 * or playlists, listed through RelatedPageAdapter. onRetryClick and PlayerEvents ask
 * RelatedPresenter to load for the playing track, and the presenter calls back with
 * onRelatedLoaded, onNoRequestResult or onNetworkError. currentTrack is the state shared across
 * these calls: it names the track whose results are expected, and it is reset after a failed or
 * unusable result so the same track can be requested again. Item clicks navigate, open a menu or
 * start playback and then close the page through closeListener, while the presenter logs request
 * results and clicks.
 */
package com.aldenor.android.bach.playing.related

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseFragment
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.datalog.paramenum.RequestResultEnum
import com.aldenor.android.bach.common.event.PlayerEvent
import com.aldenor.android.bach.common.db.fillFromTrackInfo
import com.aldenor.android.bach.common.db.getAudioEventData
import com.aldenor.android.bach.common.info.bindAudioEventData
import com.aldenor.android.bach.common.repository.RelatedInfoRepository
import com.aldenor.android.bach.common.widget.ArtistPicker
import com.aldenor.android.bach.playing.PlayingTrackCache
import com.aldenor.android.bach.playing.adapter.RelatedPageAdapter
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.router.Scene
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.TrackInfo
import com.ss.android.messagebus.Subscriber
import kotlinx.android.synthetic.main.fragment_related.*

class RelatedFragment : BaseFragment<RelatedPresenter>(PageRegistry.relatedPage), RelatedPageAdapter.RelatedPageListener {

    // Built on first access, which needs the fragment attached, since context!! throws otherwise.
    private val relatedAdapter by lazy {
        RelatedPageAdapter(context!!, this)
    }
    // Track whose related content was last requested; a fresh Track() means none is pending or
    // shown, and isLoaded reads its id.
    private var currentTrack = Track()
    // Picker for a clicked artist; choosing one logs a click on it and opens the artist page with
    // its id under "artist_id", while a null choice does nothing.
    private val artistPicker: ArtistPicker by lazy {
        ArtistPicker(context!!, object : ArtistPicker.Listener {
            override fun onArtistSelected(artist: ArtistEntity?) {
                if (artist == null) {
                    return
                }
                val bundle = Bundle()
                getPageTracker().logGroupClick(artist.artistId, GroupType.Artist)
                bundle.putString("artist_id", artist.artistId)
                navigate(R.id.action_to_artist, bundle)
            }
        }, true)
    }

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_related
    }
    // Holds the inverse of the drawer's opened state as set by setDrawerOpened;
    // updateRelatedContent reloads only while it is false.
    var autoLoadEnabled = false
    // Told when the page should close: on the back arrow and after a related track starts playing.
    var closeListener: RelatedCloseListener? = null

    override fun onContentViewCreated(contentView: View, savedInstanceState: Bundle?) {
        relatedView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        relatedView.adapter = relatedAdapter
        ivBack.setOnClickListener {
            notifyClosed()
        }
    }

    override fun createPresenter(context: Context): RelatedPresenter {
        return RelatedPresenter(this)
    }

    override fun onStart() {
        super.onStart()
        // Adapter tracking runs only between onStart and onStop, while the fragment is started.
        relatedAdapter.resumeTracking()

    }

    override fun onStop() {
        super.onStop()
        relatedAdapter.pauseTracking()
    }

    fun onRelatedLoaded(relatedInfo: RelatedInfoRepository.RelatedInfoBundle) {
        // Any empty section downgrades the logged result, e.g. 5 tracks, 0 artists and 3 sets logs
        // no_enough_result, though the adapter still receives the data.
        var requestResultEnum = RequestResultEnum.success
        if (relatedInfo.tracks.isEmpty() || relatedInfo.artists.isEmpty() || relatedInfo.trackSets.isEmpty()) {
            requestResultEnum = RequestResultEnum.no_enough_result
        }
        (presenter as RelatedPresenter).logRequestResult(currentTrack, requestResultEnum)
        // Logging uses currentTrack before it may be reset here; if the adapter rejects the
        // bundle, currentTrack is cleared so the next onRetryClick requests this track again,
        // otherwise the list returns to the top for the new content.
        if (!relatedAdapter.updateRelatedInfo(relatedInfo)) {
            currentTrack = Track()
        } else {
            relatedView.scrollToPosition(0)
        }
    }

    override fun onArtistClick(data: ArtistEntity) {
        // The picker is shown with just the clicked artist; navigation happens in its listener.
        artistPicker.show(listOf(data))
    }

    override fun onAlbumClick(data: BaseInfo) {
        // Only AlbumInfo and PlaylistInfo are handled and any other BaseInfo is ignored; each
        // navigates first, then logs the click with currentTrack as source.
        when (data) {
            is AlbumInfo -> {
                (presenter as RelatedPresenter).openAlbum(data)
                (presenter as RelatedPresenter).logGroupClick(data.id, GroupType.Album, currentTrack)
            }
            is PlaylistInfo -> {
                (presenter as RelatedPresenter).openPlaylist(data)
                (presenter as RelatedPresenter).logGroupClick(data.id, GroupType.Playlist, currentTrack)
            }
        }
    }

    override fun onTrackClick(position: Int, data: ArrayList<BaseInfo>?) {
        // Empty lists and out-of-range positions are ignored.
        if (data == null || data.isEmpty()) {
            return
        }
        if (position < 0 || position >= data.size) {
            return
        }
        val trackInfo = data[position] as TrackInfo
        if (!trackInfo.hasCopyRight()) {
            ToastUtil.showMessage(R.string.track_list_item_not_playable)
            return
        }

        (presenter as RelatedPresenter).logGroupClick(trackInfo.id, GroupType.Track, currentTrack)
        val track = Track()
        var audioEventData = AudioEventData()
        audioEventData.setDatalogParams(sceneState)
        audioEventData.group_id = trackInfo.id
        trackInfo.bindAudioEventData(audioEventData)

        track.fillFromTrackInfo(trackInfo)


        PlayingTrackCache.indexOf(track)
        // The clicked item becomes the immersion player's current track and starts playing before
        // the page closes.
        PlayerController.setCurrentTrack(EnginePlayerEnum.ImmersionPlayer, track)
        PlayerController.play(EnginePlayerEnum.ImmersionPlayer)
        notifyClosed()
    }

    /** Whether related content was asked for the playing track. */
    fun isLoaded(): Boolean = currentTrack.trackId.isNotEmpty()

    /** While the drawer is shut, playing events don't reload the page. */
    fun setDrawerOpened(opened: Boolean) {
        autoLoadEnabled = !opened
    }

    /** Loads what relates to the playing track. */
    fun loadRelated() = onRetryClick()

    private fun notifyClosed() {
        closeListener?.onClosed()
    }

    override fun onRetryClick() {
        // No playing track means nothing to load; an id equal to currentTrack's means its results
        // are already shown or on the way, so no duplicate request is made.
        var track = PlayerController.getPlayingTrack(EnginePlayerEnum.ImmersionPlayer) ?: return
        if (track.trackId == currentTrack.trackId) {
            return
        }

        // Restricted tracks show the no-result state without a request and leave currentTrack
        // unchanged, so a later call checks the track again.
        if (track.isRestricted()) {
            relatedAdapter.showNoResult()
        } else {
            // Assigned before the request so the presenter's callbacks log against this track.
            currentTrack = track
            (presenter as RelatedPresenter).loadRelated(currentTrack.trackId)
        }
    }

    fun trackImpression(){
        var track = PlayerController.getPlayingTrack(EnginePlayerEnum.ImmersionPlayer) ?: return
        // The scene is keyed by the playing track as a list page, and its scene falls back to
        // Scene.None when the track has no audio event data.
        setScene(track.trackId, GroupType.Track, PageType.List)
        sceneState.scene=track.getAudioEventData()?.scene?: Scene.None
    }

    override fun onTrackMoreClick(position: Int, data: ArrayList<BaseInfo>?) {
        (presenter as RelatedPresenter).openTrackMenu(position, data)
    }

    // Every PlayerEvent triggers a reload attempt while autoLoadEnabled is false; onRetryClick's
    // id check drops events that leave the track unchanged.
    @Subscriber
    fun updateRelatedContent(event: PlayerEvent) {
        if (!autoLoadEnabled) {
            onRetryClick()
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Registered from attach to detach, so PlayerEvents stop once the fragment is detached.
        EventBus.register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.unregister(this)
    }

    override fun hasOpaqueBackground(): Boolean {
        return false
    }

    fun onNoRequestResult() {
        (presenter as RelatedPresenter).logRequestResult(currentTrack, RequestResultEnum.no_requst_result)
        // The result is logged against currentTrack before it is cleared; clearing lets the same
        // track be requested again.
        currentTrack = Track()
        relatedAdapter.showNoResult()
    }

    fun onNetworkError() {
        (presenter as RelatedPresenter).logRequestResult(currentTrack, RequestResultEnum.no_network)
        // Same order as onNoRequestResult: log, clear currentTrack, then show the network error
        // state.
        currentTrack = Track()
        relatedAdapter.showNetworkError()
    }

    // Logs a related-show event for currentTrack; nothing is logged when that track has no audio
    // event data.
    fun logTrackClick() {
        (presenter as RelatedPresenter).logRelatedShow(currentTrack)
    }


    // Implemented by the host to hide this page and set through closeListener.
    interface RelatedCloseListener {
        fun onClosed()
    }
}
