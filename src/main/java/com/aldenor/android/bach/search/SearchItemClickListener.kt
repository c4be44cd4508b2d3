/*
 * Routes clicks and list callbacks from the search result screens to event logging, navigation and
 * playback. Each item click follows the same path: look up the request id for the item's id in the
 * search model, pick PageType.Top if the model lists that id among its results (else None), log a
 * group click with the item's position, then navigate with scene arguments cloned from the host
 * page and tagged with that request id. A track click also attaches audio event data to the track,
 * starts it on the immersion player, may fetch related tracks and log how that request ended, then
 * opens the play screen. Load-more and refresh ask the model to search again for a group type. The
 * model, scene state and host page passed in are shared by every handler.
 */
package com.aldenor.android.bach.search

import android.os.Bundle
import com.aldenor.android.account.AccountManager
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.common.base.BaseFragment2
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.datalog.datalogevents.play.RequestResultEvent
import com.aldenor.android.bach.common.datalog.paramenum.RequestResultEnum
import com.aldenor.android.bach.common.datalog.paramenum.search.SearchToListEnterMethodEnum
import com.aldenor.android.bach.common.db.setAudioEventData
import com.aldenor.android.bach.playing.PlayingTrackCache
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.search.list.AlbumListPage
import com.aldenor.android.bach.search.list.ArtistListPage
import com.aldenor.android.bach.search.list.PlaylistListPage
import com.aldenor.android.bach.search.list.SongListPage
import com.aldenor.android.bach.search.list.TrackResultsView
import com.aldenor.android.bach.search.list.UserResultsView
import com.aldenor.android.bach.track.TrackMenuDialog
import com.aldenor.android.bach.track.TrackMenuListener
import com.aldenor.android.bach.user.profile.UserNavigator
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.db.User
import com.aldenor.android.entities.FeedChannel

class SearchItemClickListener(
    private val searchModel: SearchViewModel,
    private val sceneState: SceneState,
    private val page: BaseFragment2
) : AlbumListPage.AlbumListener, SongListPage.SongListener, ArtistListPage.ArtistListener,
    PlaylistListPage.PlaylistListener, TrackResultsView.TrackResultsListener,
    UserResultsView.UserResultsListener {

    /**
     * Built once from the scene state, so every click and request-result event from this listener
     * is logged against the same scene.
     */
    private val eventLogger = SceneLoggerFactory.create(sceneState)

    /**
     * Example: if artistId "a1" is among the model's result ids, fromType is Top; otherwise None.
     * The list position i is logged unchanged.
     */
    override fun onArtistClick(artistInfo: ArtistEntity, i: Int) {
        val itemId = artistInfo.artistId
        val requestId = searchModel.getQueryById(itemId)
        val fromType = if (searchModel.containsResultId(itemId)) {
            PageType.Top
        } else {
            PageType.None
        }

        eventLogger.logGroupClick(itemId, GroupType.Artist, i, requestId, fromType)
        val bundle = Bundle()
        bundle.putString("artist_id", artistInfo.artistId)

        // The third argument is the host page's scene arguments cloned with the request id, so the
        // artist screen carries the query that produced this result.
        page.navigate(R.id.action_to_artist, bundle, page.clone(requestId))
    }

    override fun onAlbumClick(album: AlbumEntity, i: Int) {
        val itemId = album.albumId
        val requestId = searchModel.getQueryById(itemId)
        val fromType = if (searchModel.containsResultId(itemId)) {
            PageType.Top
        } else {
            PageType.None
        }

        eventLogger.logGroupClick(itemId, GroupType.Album, i, requestId, fromType)
        val bundle = Bundle()
        bundle.putSerializable("album_id", album.albumId)
        // The cover URL goes along with the album id under EXTRA_IMG_URL.
        bundle.putParcelable("EXTRA_IMG_URL", album.coverUrl)
        page.navigate(R.id.action_to_album, bundle, page.clone(requestId))
    }

    override fun onPlaylistClick(item: PlaylistEntity, i: Int) {
        val itemId = item.playlistId
        val requestId = searchModel.getQueryById(itemId)
        val fromType = if (searchModel.containsResultId(itemId)) {
            PageType.Top
        } else {
            PageType.None
        }

        eventLogger.logGroupClick(itemId, GroupType.Playlist, i, requestId, fromType)

        val bundle = Bundle()
        // The clone and the bundle are separate objects, so building args before filling the
        // bundle does not affect either.
        val args = page.clone(requestId)
        bundle.putSerializable("playlist_id", item.playlistId)
        bundle.putParcelable("EXTRA_IMG_URL", item.urlCover)
        page.navigate(R.id.action_to_playlist, bundle, args)
    }

    override fun onUserClick(user: User, i: Int) {
        val itemId = user.userId
        val requestId = searchModel.getQueryById(itemId)
        val fromType = if (searchModel.containsResultId(itemId)) {
            PageType.Top
        } else {
            PageType.None
        }

        eventLogger.logGroupClick(itemId, GroupType.User, i, requestId, fromType)
        // Users are opened through UserNavigator with the id and cloned arguments rather than
        // through a Bundle and navigate.
        UserNavigator.navigateToUser(itemId, page, page.clone(requestId))
    }

    /**
     * Reuses the query stored for this group type; it differs from onRefresh in passing false as
     * the third argument and in the enter-method value.
     */
    override fun onLoadMore(type: GroupType) {
        val requestId = searchModel.getQuery(type)
        searchModel.search(requestId, type, false, SearchToListEnterMethodEnum.refresh)
    }

    override fun onRefresh(type: GroupType) {
        val requestId = searchModel.getQuery(type)
        searchModel.search(requestId, type, true, SearchToListEnterMethodEnum.load)
    }

    /**
     * Nothing happens on the first track load; only onMoreTracksLoaded starts playback.
     */
    override fun onTracksLoaded(tracks: ArrayList<Track>) {
    }

    override fun onMoreTracksLoaded(tracks: ArrayList<Track>) {
        // If the fragment has no activity, the list is not played.
        page.activity?.let {
            PlayerController.playTrackList(EnginePlayerEnum.ImmersionPlayer, it, tracks, sceneState)
        }
    }

    override fun onTrackPlay(i: Int, tracks: ArrayList<Track>) {
        val track = tracks[i]
        if (!track.hasTitle()) {
            ToastUtil.showMessage(R.string.warning_no_copyright)
            return
        }
        val requestId = searchModel.getQueryById(track.trackId)
        val args = page.clone(requestId)
        page.activity?.let { activity ->
            val listener = TrackMenuListener(activity, args, page.router)
            TrackMenuDialog.Builder(activity).apply {
                setTrack(track)
                val user = AccountManager.getCurrentUser()
                // The dialog gets the current account's pending tags and user id.
                setUserInfo(user.pendingTags, user.userId)
                setShowDelete(false)
                setListener(listener)
                setSceneState(args)
            }.show()
        }
    }

    override fun onTrackClick(i: Int, tracks: ArrayList<Track>) {
        // An empty list returns before indexing, so tracks[i] is never read from it.
        if (tracks.isEmpty()) {
            return
        }

        val track = tracks[i]
        if (!track.hasTitle()) {
            ToastUtil.showMessage(R.string.warning_no_copyright)
            return
        }
        val requestId = searchModel.getQueryById(track.trackId)
        val fromType = if (searchModel.containsResultId(track.trackId)) {
            PageType.Top
        } else {
            PageType.None
        }

        // The click is logged only after the title check has passed.
        eventLogger.logGroupClick(track.trackId, GroupType.Track, i, requestId, fromType)
        if (!track.hasTitle()) {
            ToastUtil.showMessage(R.string.track_list_item_not_playable)
            return
        }
        val args = page.clone(requestId)
        // The event data carries the cloned scene arguments, the track id as group_id and the
        // search request id; attaching it to the track lets playback events keep the search
        // context.
        val trackData = AudioEventData().apply {
            setDatalogParams(args)
            group_id = track.trackId
            this.requestId = requestId
        }
        track.setAudioEventData(trackData)

        PlayingTrackCache.indexOf(track)
        // The track is loaded before play is called on the same immersion engine.
        PlayerController.loadTrack(EnginePlayerEnum.ImmersionPlayer, track)
        PlayerController.play(EnginePlayerEnum.ImmersionPlayer)

        // Related tracks are fetched only when the config flag is on, seeded with the ids of the
        // track's artists and the track's own id.
        if (GlobalConfig.isSongExtendEnabled) {
            val request = searchModel.fetchRelated(
                track.artists.map { it.artistId }, listOf(track.trackId))

            request.addObserver(object : RequestObserver<ArrayList<Track>>() {
                override fun onResult(trackResults: ArrayList<Track>?, message: ErrorCode) {
                    if (trackResults.isNullOrEmpty()) {
                        // A null or empty result is logged as failed under the related request's
                        // logId; a clone is logged so the shared trackData stays unchanged.
                        logRequestResult(trackData.clone(), request.logId, false)
                    } else {
                        logRequestResult(trackData.clone(), request.logId, true)
                        // Results are walked from last to first; each related track gets its own
                        // clone of trackData, still grouped under the clicked track but tagged
                        // with the related request's logId.
                        trackResults.reversed().forEach { similarTrack ->
                            trackData.clone().run {
                                group_id = track.trackId
                                this.requestId = request.logId
                                similarTrack.setAudioEventData(this)
                                PlayingTrackCache.indexOf(similarTrack)
                            }
                        }
                    }
                }
            })
        }

        // The play screen opens right after playback starts, without waiting for the related-track
        // request; it gets no bundle, only the cloned arguments.
        page.navigate(
            R.id.navigation_play,
            null,
            args
        )
    }

    /**
     * Builds a RequestResultEvent from the audio event data's source fields, with group type fixed
     * to Track and page set to the player service page; the status is the enum name of success or
     * failed.
     */
    fun logRequestResult(audioEventData: AudioEventData, requestId: String, isSuccess: Boolean) {
        eventLogger.logData(
            RequestResultEvent().apply {
                group_id = audioEventData.group_id
                group_type = GroupType.Track
                from_group_type = audioEventData.from_group_type
                from_group_id = audioEventData.from_group_id
                scene = audioEventData.scene
                page = PageRegistry.playerServicePage
                from_page = audioEventData.from_page
                request_id = requestId
                request_result_status = if (isSuccess) {
                    RequestResultEnum.success
                } else {
                    RequestResultEnum.failed
                }.name
            })
    }

    /**
     * Channel clicks are logged the same way, but navigation passes only the channel id bundle and
     * no cloned scene arguments.
     */
    override fun onChannelClick(channel: FeedChannel, i: Int) {
        val itemId = channel.channelId
        val requestId = searchModel.getQueryById(itemId)
        val fromType = if (searchModel.containsResultId(itemId)) {
            PageType.Top
        } else {
            PageType.None
        }
        eventLogger.logGroupClick(channel.channelId, GroupType.Channel, i, requestId, fromType)

        val args = Bundle()
        args.putSerializable("channel_id", channel.channelId)
        page.navigate(R.id.action_to_channel_feeds, args)
    }

    /**
     * This only works when the host page is a SearchFragment; for any other page the call does
     * nothing.
     */
    override fun onSeeAll(type: GroupType) {
        (page as? SearchFragment)?.navigateToAll(type)
    }
}
