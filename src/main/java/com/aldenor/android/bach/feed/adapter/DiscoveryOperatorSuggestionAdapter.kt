/*
 * A horizontal pager of album and playlist suggestion cards whose play buttons drive the immersion
 * player. SuggestionViewHolder binds the cover, title, play count and click and impression
 * callbacks. A play tap either toggles the player, when that list is already loaded in it, or
 * plays the list from trackListCache, fetching the album or playlist detail on a cache miss.
 * loadingId marks the list being fetched so updatePlayIcon can show a spinner.
 * notifyDataSetChanged together with POSITION_NONE rebinds every page whenever the loading state
 * or player events change.
 */
package com.aldenor.android.bach.feed.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.event.PlayerEvent
import com.aldenor.android.bach.common.repository.AlbumRepository
import com.aldenor.android.bach.common.repository.PlaylistRepository
import com.aldenor.android.bach.common.utils.AnimationHelper
import com.aldenor.android.bach.common.utils.DisplayFormatter
import com.aldenor.android.bach.feed.action.FeedActionHandler
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.playing.service.PlayingListTypeEnum
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.PagedResource
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Scene
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.PlaylistInfo
import com.bytedance.article.common.impression.ImpressionRelativeLayout
import com.bytedance.common.utility.f
import com.ss.android.messagebus.Subscriber

class DiscoveryOperatorSuggestionAdapter(
    val context: Context,
    val channelId: String,
    private val feedItems: ArrayList<BaseInfo>,
    val actionListener: FeedActionHandler
) : BaseSubListPagerAdapter<BaseInfo>(context) {

    companion object {
        /**
         * Period handed to the rotate animation of the loading icon.
         */
        private const val LOADING_ROTATE_PERIOD = 750L
    }

    /**
     * Track lists keyed by album or playlist id, filled from fetch results. An empty cached list
     * counts as a miss, so the fetch runs again.
     */
    private val trackListCache = HashMap<String, ArrayList<Track>>()
    /**
     * Filled by collectIds with the ids of album and playlist items.
     */
    private val knownIds = HashSet<String>()

    /**
     * Id of the one list whose pending fetch may start playback. A tap on another card re-points
     * it, so an earlier fetch that finishes later is cached but not played.
     */
    private var loadingId: String = ""

    /**
     * updateData copies feedItems into the base class's list, which instantiateItem reads to bind
     * pages.
     */
    init {
        EventBus.register(this)
        collectIds()
        updateData(feedItems)
    }

    override val layoutResId: Int
        get() = R.layout.discovery_content_operator_suggestion_item

    override fun bindItemView(view: View, data: BaseInfo, position: Int) {
        // The holder rides on the view's tag, so a view taken from the base cache keeps its
        // holder.
        val innerViewHolder = view.tag as? SuggestionViewHolder ?: SuggestionViewHolder()
        view.tag = innerViewHolder
        innerViewHolder.bind(view, data, position)
    }

    override fun onPageDestroyed(position: Int) {}

    private fun togglePlayer(play: Boolean) {
        if (!play) {
            PlayerController.pausePlayer(EnginePlayerEnum.ImmersionPlayer)
        } else {
            // play = true resumes the immersion player through playTrack, and false pauses it.
            PlayerController.playTrack(EnginePlayerEnum.ImmersionPlayer, context)
        }
    }

    /**
     * Matches on id and on either list type. For example, if playlist "42" is playing, an album
     * card with id "42" also counts as the same list.
     */
    private fun isPlayingSameList(id: String): Boolean {
        val playingList = PlayerController.getPlayListInfo(EnginePlayerEnum.ImmersionPlayer)
        val isPlaying = PlayerController.isPlaying(EnginePlayerEnum.ImmersionPlayer)
        return (playingList.first == PlayingListTypeEnum.Album || playingList.first == PlayingListTypeEnum.PlayList)
                && id == playingList.second
    }

    /**
     * On a cache hit it plays at once. On a miss it sets loadingId, rebinds pages so this card
     * shows the spinner, and fetches the detail, passing checkCache through to the repository.
     */
    private fun playPlaylist(playlistId: String, checkCache: Boolean) {
        if (trackListCache.containsKey(playlistId)
                && !trackListCache[playlistId]!!.isEmpty()) {
            f.c("[Discovery_play_icon]", "playlist : $playlistId has track info in cache")
            loadingId = ""
            val state = actionListener.getSceneState2()
            // With no scene state nothing plays, although loadingId has already been cleared.
            if (state != null) {
                PlayerController.playTrackList(EnginePlayerEnum.ImmersionPlayer, context, trackListCache[playlistId]!!, state, true, PlayingListTypeEnum.PlayList, playlistId)
            }
        } else {
            f.c("[Discovery_play_icon]", "playlist : $playlistId hasn't track info in cache")
            // Set before notifyDataSetChanged so updatePlayIcon sees this id when the pages
            // rebind.
            loadingId = playlistId
            notifyDataSetChanged()
            PlaylistRepository().fetchPlaylistDetail(playlistId, 0, checkCache).addObserver(object : RequestObserver<PagedResource<PlaylistEntity>>() {

                override fun onResult(result: PagedResource<PlaylistEntity>?, message: ErrorCode) {
                    // A failed fetch clears the spinner only if this playlist still owns
                    // loadingId, leaving a later tap on another card untouched.
                    if (result == null || result.data == null) {
                        if (loadingId == playlistId) {
                            loadingId = ""
                            notifyDataSetChanged()
                        }
                        return
                    }
                    val playlist = result.data as PlaylistEntity

                    // The tracks are copied into a fresh list, which is both reported and cached.
                    val addTracks = ArrayList<Track>()
                    addTracks.addAll(playlist.tracks)
                    actionListener.onTracksPlay(addTracks, Scene.Channel, playlistId,
                            GroupType.Playlist)
                    trackListCache[playlistId] = addTracks
                    // The result stays cached even when the user has moved on, so a later tap on
                    // this card plays without fetching.
                    if (loadingId != playlistId) {
                        return
                    }
                    loadingId = ""
                    val state = actionListener.getSceneState2()
                    if (state != null) {
                        PlayerController.playTrackList(EnginePlayerEnum.ImmersionPlayer, context, playlist.tracks, state, true, PlayingListTypeEnum.PlayList, playlistId)
                    }
                }
            })
        }
    }

    /**
     * Follows the same cache, loading and fetch flow as playPlaylist, but for an album.
     */
    private fun playAlbum(albumId: String) {
        if (trackListCache.containsKey(albumId) && !trackListCache[albumId]!!.isEmpty()) {
            loadingId = ""
            val state = actionListener.getSceneState2()
            if (state != null) {
                PlayerController.playTrackList(EnginePlayerEnum.ImmersionPlayer, context, trackListCache[albumId]!!,
                        state, true, PlayingListTypeEnum.Album, albumId)
            }
        } else {
            loadingId = albumId
            notifyDataSetChanged()
            AlbumRepository().fetchAlbumDetail(albumId).addObserver(object : RequestObserver<AlbumEntity>() {

                override fun onResult(result: AlbumEntity?, message: ErrorCode) {
                    // A result whose albumId is empty is handled like a missing result.
                    if (result == null || result!!.albumId.length <= 0) {
                        if (loadingId == albumId) {
                            loadingId = ""
                            notifyDataSetChanged()
                        }
                        return
                    }
                    val addTracks = ArrayList<Track>()
                    addTracks.addAll(result!!.tracks)
                    actionListener.onTracksPlay(addTracks, Scene.Channel, albumId, GroupType.Album)
                    trackListCache[albumId] = addTracks

                    if (loadingId != albumId) {
                        return
                    }

                    loadingId = ""
                    val state = actionListener.getSceneState2()
                    if (state != null) {
                        PlayerController.playTrackList(EnginePlayerEnum.ImmersionPlayer, context, result!!.tracks, state, true, PlayingListTypeEnum.Album, albumId)
                    }

                }
            })
        }
    }

    private fun updatePlayIcon(playV: ImageView, id: String) {
        // Cancels any spinner left on this view from an earlier binding before choosing the icon.
        val animation = playV.animation
        animation?.cancel()

        val playingList = PlayerController.getPlayListInfo(EnginePlayerEnum.ImmersionPlayer)
        val isPlaying = PlayerController.isPlaying(EnginePlayerEnum.ImmersionPlayer)
        // Priority order: a match with the player's current list shows pause or play by player
        // state, then a match with loadingId shows the spinner, and otherwise the card shows play.
        // For example, if the player is paused on this album, the card shows the play icon even
        // while loadingId names it.
        if ((playingList.first == PlayingListTypeEnum.PlayList || playingList.first == PlayingListTypeEnum.Album) && playingList.second == id) {
            if (isPlaying) {
                playV.setImageResource(R.drawable.discovery_playlist_pause_icon)
            } else {
                playV.setImageResource(R.drawable.discovery_playlist_play_icon)
            }
        } else if (loadingId.isNotEmpty() && loadingId == id) {
            playV.setImageResource(R.drawable.discovery_playlist_loading_icon)
            val anim = AnimationHelper.createRotateAnimation(null, LOADING_ROTATE_PERIOD)
            playV.animation = anim
            playV.startAnimation(anim)
        } else {
            playV.setImageResource(R.drawable.discovery_playlist_play_icon)
        }
    }

    /**
     * Any player event rebinds every page so the play icons follow the player.
     */
    @Subscriber
    fun onPlaylistOnPlayerChanged(event: PlayerEvent) {
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        // The page count comes from the constructor's feedItems, the same list copied into the
        // base data in init.
        return feedItems.size
    }

    override fun getPageWidth(position: Int): Float {
        // Each card takes 85% of the pager width, so part of the next card shows.
        return 0.85f
    }

    override fun getItemPosition(`object`: Any): Int {
        // Makes ViewPager destroy and recreate every page on notifyDataSetChanged, which is how
        // icon changes reach visible cards. Destroyed views return to the base cache and are
        // rebound from it.
        return PagerAdapter.POSITION_NONE
    }

    /**
     * Only AlbumInfo and PlaylistInfo ids are collected, and items of other types are skipped.
     */
    private fun collectIds() {
        feedItems?.forEach { target ->
            if (target is AlbumInfo) {
                knownIds.add(target.id)
            } else if (target is PlaylistInfo) {
                knownIds.add(target.id)
            }
        }
    }

    inner class SuggestionViewHolder {
        private lateinit var ivCover: AsyncImageView
        private lateinit var tvName: TextView
        private lateinit var ivPlay: ImageView
        private lateinit var tvPlayingTotal: TextView

        fun bind(view: View, feedItem: BaseInfo, position: Int) {
            ivCover = view.findViewById(com.aldenor.android.chopin.R.id.ivCover)!!
            tvName = view.findViewById(R.id.tvName)!!
            tvPlayingTotal = view.findViewById(R.id.tvPlayingTotal)!!
            ivPlay = view.findViewById(R.id.ivPlay)!!

            // A new listener is set on each bind because a recycled view may now show a different
            // item.
            ivPlay.setOnClickListener(PlayClickListener(feedItem))

            // Items of other types set only the play listener. Their text and cover keep whatever
            // the view held before.
            when (feedItem) {
                is AlbumInfo -> {
                    updatePlayIcon(ivPlay, feedItem.id)

                    tvName.text = feedItem.name

                    val uri = feedItem.urlPic
                    ivCover.setUrl(uri.getImgUrl(ivCover))
                    tvPlayingTotal.text = DisplayFormatter.formatCount(feedItem.stats.countPlayed)

                    // A card tap first reports the album and channel pair, then opens the album.
                    view.setOnClickListener {
                        actionListener.onGroupPairClick(feedItem.id, GroupType.Album, channelId, GroupType.Channel, Scene.Channel)
                        actionListener.onBaseInfoClick(feedItem, channelId)
                    }
                    // Impressions are registered only when the root layout is an
                    // ImpressionRelativeLayout.
                    if (view is ImpressionRelativeLayout) {
                        actionListener.onGroupImpressionSceneClick(feedItem.id, GroupType.Album, view, channelId, GroupType.Channel, Scene.Channel)
                    }
                }
                is PlaylistInfo -> {
                    updatePlayIcon(ivPlay, feedItem.id)

                    tvName.text = feedItem.title
                    val uri = feedItem.urlCover
                    ivCover.setUrl(uri.getImgUrl(ivCover))
                    tvPlayingTotal.text = DisplayFormatter.formatCount(feedItem.stats.countPlayed)

                    view.setOnClickListener {
                        actionListener.onGroupPairClick(feedItem.id, GroupType.Playlist, channelId, GroupType.Channel, Scene.Channel)
                        actionListener.onBaseInfoClick(feedItem, channelId)
                    }
                    if (view is ImpressionRelativeLayout) {
                        actionListener.onGroupImpressionSceneClick(feedItem.id, GroupType.Playlist, view, channelId, GroupType.Channel, Scene.Channel)
                    }
                }
            }
        }

    }

    /**
     * Captures the item bound to one card, so the tap acts on that item even after the pages
     * rebind.
     */
    private inner class PlayClickListener(
        private val feedItem: BaseInfo
    ) : View.OnClickListener {

        override fun onClick(v: View?) {
            if (feedItem is PlaylistInfo) {
                // When the player already holds this list, a tap flips between pause and play.
                // Otherwise it reports the click and starts the list.
                if (isPlayingSameList(feedItem.id)) {
                    togglePlayer(!PlayerController.isPlaying(EnginePlayerEnum.ImmersionPlayer))
                } else {
                    actionListener.onGroupPairClick(feedItem.id, GroupType.Playlist, channelId, GroupType.Channel, Scene.Channel)
                    // Passes checkCache = false to the repository.
                    playPlaylist(feedItem.id, false)
                }
            } else if (feedItem is AlbumInfo) {
                if (isPlayingSameList(feedItem.id)) {
                    togglePlayer(!PlayerController.isPlaying(EnginePlayerEnum.ImmersionPlayer))
                } else {
                    actionListener.onGroupPairClick(feedItem.id, GroupType.Album, channelId, GroupType.Channel, Scene.Channel)
                    playAlbum(feedItem.id)
                }
            }
        }
    }

}
