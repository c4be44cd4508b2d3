/*
 * Drives a channel's recommended feed screen. onCreate reads the channel id, passes it to the view
 * model and subscribes the fragment to its LiveData streams, and onStart starts the first fetch.
 * Taps on albums or playlists log a click and navigate with a cloned scene state. setTrackFollowed
 * loads a group, and its LiveData result is tagged for datalogging, added to recents and played in
 * the immersion player.
 */
package com.aldenor.android.bach.feed.channel

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BasePresenter
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.db.setAudioEventData
import com.aldenor.android.bach.feed.action.FeedItemActionHandler
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.playing.service.PlayingListTypeEnum
import com.aldenor.android.common.arch.MvpView
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.ChannelEntity
import com.aldenor.android.db.Track
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.PlaylistInfo

class RecommendFeedPresenter(private val fragment: RecommendFeedFragment) : BasePresenter<MvpView>(fragment.context!!), FeedItemActionHandler {
    private val viewModel = ViewModelProviders.of(fragment).get(RecommendFeedViewModel::class.java)
    /**
     * Stays empty when the creation bundle is null or lacks "channel_id"; it keys both the scene
     * and the shared loadedChannels map.
     */
    private var channelId: String = ""

    override fun onCreate(bundle: Bundle?, bundle2: Bundle?) {
        super.onCreate(bundle, bundle2)
        bundle?.let {
            channelId = it.getString("channel_id", "")
        }
        setScene(channelId, GroupType.Channel, PageType.List)
        viewModel.setup(channelId, eventLog)
        // Every observer uses the fragment as lifecycle owner, so updates arrive only while the
        // fragment is at least started.
        this.viewModel.channelState.observe(this.fragment, android.arch.lifecycle.Observer {
            if (it != null) {
                this.fragment.showChannel(it)
            }
        })
        viewModel.feedsState.observe(fragment, Observer {
            if (it != null) {
                // An empty list is skipped, so the feeds already shown stay on screen.
                if (!it.isEmpty()) {
                    fragment.showFeeds(it)
                }
            }
        })
        viewModel.loadMoreState.observe(fragment, Observer {
            if (it != null) {
                // Only false ends the refresh indicator; true leaves it running.
                if (it == false) {
                    fragment.finishRefreshing()
                }
            }
                })
        viewModel.refreshState.observe(fragment, Observer {
            if (it != null) {
                if (it == false) {
                    fragment.finishRefreshing()
                }
            }
                })
        viewModel.errorState.observe(fragment, ErrorObserver.instance)
        viewModel.emptyState.observe(fragment, NoMoreDataObserver.instance)
        viewModel.albumState.observe(fragment, Observer {
            // Reached after setTrackFollowed loads an album: its tracks are tagged before playback
            // starts, so play events carry the album as their source.
            it?.let { album ->
                reportTracks(album.tracks, album.albumId, GroupType.Album)
                viewModel.addAlbumToRecent(album)
                PlayerController.playTrackList(EnginePlayerEnum.ImmersionPlayer, context, album.tracks, fragment.getCurrentState(), false, PlayingListTypeEnum.Album, album.albumId)
            }
        })
        viewModel.playlistState.observe(fragment, Observer {
            it?.let { playlist ->
                reportTracks(playlist.tracks, playlist.playlistId, GroupType.Playlist)
                viewModel.addPlaylistToRecent(playlist)
                PlayerController.playTrackList(EnginePlayerEnum.ImmersionPlayer, context, playlist.tracks, fragment.getCurrentState(), false, PlayingListTypeEnum.PlayList, playlist.playlistId)
            }
        })
    }

    /**
     * Attaches datalog data to every track: the current scene, the track as group, the album or
     * playlist as source group, and the source's target key as request id. A null list reports
     * nothing.
     */
    private fun reportTracks(tracks: ArrayList<Track>?,
                             id: String, groupType: GroupType) {
        tracks?.let {
            for (track in it) {
                AudioEventData().apply {
                    setDatalogParams(currentState)
                    group_id = track.trackId
                    from_group_id = id
                    from_group_type = groupType
                    requestId = viewModel.getTargetKey(id)

                    track.setAudioEventData(this)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        //首次进入的时候，才会去做刷新的操作
        if (viewModel.isFirstPage()) {
            loadChannelIfNeeded()
        }
    }

    fun setRefreshing(shouldShowLoading: Boolean) {
        viewModel.fetchFeeds(shouldShowLoading)
    }

    /**
     * Fetches with the loading indicator when this channel has no entry, its flag is false, or the
     * feeds LiveData holds null or an empty list; the flag is set to true as soon as the request
     * is issued, not when it succeeds.
     */
    private fun loadChannelIfNeeded() {
        if (loadedChannels.containsKey(channelId) == false
                || loadedChannels[channelId] == false
                || viewModel.feedsState.value.isNullOrEmpty()) {
            setRefreshing(true)
            loadedChannels[channelId] = true
        }
    }

    override fun onFeedChannelPosition(feedChannel: ChannelEntity, position: Int) {
    }

    /**
     * Logs the click with its list position and the album's target key, then opens the album page
     * with a scene state cloned for that key.
     */
    override fun onAlbumPosition(album: AlbumInfo, position: Int) {
        val targetId = viewModel.getTargetKey(album.id)
        this.eventLog.logGroupClick(album.id, GroupType.Album, position, targetId)
        val bundle = Bundle()
        bundle.putSerializable("album_id", album.id)
        val sceneState = fragment.clone(targetId)
        fragment.navigate(R.id.action_to_album, bundle, sceneState)
    }

    override fun onPlaylistPosition(playlistInfo: PlaylistInfo, position: Int) {
        val targetId = viewModel.getTargetKey(playlistInfo.id)
        this.eventLog.logGroupClick(playlistInfo.id, GroupType.Playlist, position, targetId)
        val bundle = Bundle()
        bundle.putSerializable("playlist_id", playlistInfo.id)
        bundle.putParcelable("EXTRA_IMG_URL", playlistInfo.urlCover)
        val sceneState = fragment.clone(targetId)
        fragment.navigate(R.id.action_to_playlist, bundle, sceneState)
    }

    /**
     * Only starts loading; playback happens in the albumState or playlistState observer from
     * onCreate once the view model publishes the result.
     */
    fun setTrackFollowed(targetId: String, isAlbum: Boolean) {
        if (isAlbum) {
            viewModel.loadAlbum(targetId)
        } else {
            viewModel.loadPlaylist(targetId)
        }
    }

    override fun formatTitle(targetId: String): String {
        return viewModel.getTargetKey(targetId)
    }

    companion object {

        /**
         * Lives in the companion, so all presenter instances share it for the life of the process;
         * a channel marked here is refetched on a later start only if the feeds LiveData is null
         * or empty.
         */
        private val loadedChannels = HashMap<String, Boolean>()
    }

    override fun getSceneState2(): SceneState {
        return currentState
    }

}
