/*
 * Drives the artist page by binding the fragment, its view model and a block adapter together.
 * onCreate reads the artist id, shows placeholder blocks at once, then observes view model
 * LiveData: artist info rebuilds the blocks and title, loading toggles the dialog, errors go to
 * shared toast observers, and each fetched track page is tagged with datalog positions and queued
 * on the immersion player. The fragment then calls the public methods for following, navigation,
 * track clicks, the track menu and adapter playback. The tracks field keeps the latest artist's
 * list for onTrackClick and stays null until the first artist arrives.
 */
package com.aldenor.android.bach.artist

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import com.aldenor.android.account.AccountManager
import com.aldenor.android.analyse.group.GroupCancelCollectEvent
import com.aldenor.android.analyse.group.GroupCollectEvent
import com.aldenor.android.bach.artist.adapter.ArtistBlockAdapter
import com.aldenor.android.bach.common.base.BasePresenter
import com.aldenor.android.bach.common.datalog.datalogevents.EnterAlbumAllEvent
import com.aldenor.android.bach.common.datalog.datalogevents.EnterMusicAllEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.db.fillFromTrackInfo
import com.aldenor.android.bach.common.db.setAudioEventData
import com.aldenor.android.bach.playing.PlayingTrackCache
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.R
import com.aldenor.android.bach.track.TrackMenuDialog
import com.aldenor.android.bach.track.TrackMenuListener
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.MvpView
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.TrackInfo
import kotlin.math.min

/**
 * Must be built while the fragment is attached, since each fragment.context!! throws otherwise.
 */
class ArtistPresenter(private val fragment: ArtistFragment) : BasePresenter<MvpView>(fragment.context!!) {

    /**
     * Scoped to the fragment, so the same view model and its LiveData survive configuration
     * changes.
     */
    val viewModel = ViewModelProviders.of(fragment).get(ArtistViewModel::class.java)
    private val pageSize = 25
    private var tracks: ArrayList<Track>? = null
    private val dataBuilder: ArtistBlockBuilder = ArtistBlockBuilder(fragment.context!!)
    private val adapter: ArtistBlockAdapter = ArtistBlockAdapter(fragment.context!!)
    /**
     * Empty until onCreate reads the arguments.
     */
    private var artistId = ""

    override fun onCreate(arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onCreate(arguments, savedInstanceState)
        // A missing argument yields an empty id, which still goes to setScene and loadArtist
        // unchanged.
        artistId = arguments?.getString("artist_id") ?: ""

        setScene(artistId, GroupType.Artist, PageType.List)

        adapter.setActionAdapter(ArtistActionDelegate(fragment, fragment))
        viewModel.loadArtist(artistId)
        viewModel.artistInfo.observe(fragment, object : Observer<ArtistEntity> {
            override fun onChanged(artist: ArtistEntity?) {
                // A null value is ignored, so the blocks already shown stay in place.
                if (artist != null) {
                    tracks = artist.tracks
                    fragment.loadBackground(artist.getDisplayCover())
                    adapter.setDataBlocks(dataBuilder.buildBlocks(artist))
                    fragment.setTitle(artist.name)
                    adapter.stopPlayback()
                }
            }
        })
        viewModel.loading.observe(fragment, object : Observer<Boolean> {
            override fun onChanged(isLoading: Boolean?) {
                // Null is ignored, leaving the dialog as it is.
                if (isLoading == null) return
                if (isLoading) {
                    loadingDialog.show()
                } else {
                    loadingDialog.cancel()
                }
            }
        })
        // Both error observers are shared singletons, not per-page objects.
        viewModel.errorCode.observe(fragment, ErrorCodeObserver.instance)
        viewModel.errorType.observe(fragment, CollectFailedObserver.instance)
        viewModel.tracks.observe(fragment, object : Observer<MutableList<Track>> {
            override fun onChanged(tracks: MutableList<Track>?) {
                if (tracks == null) return

                // drop tracks the artist page already holds before queueing the rest
                val artist = viewModel.artistInfo.value
                val curTracks = artist?.tracks ?: ArrayList<Track>()
                // Mutates the emitted list in place and matches by Track equality; fetched [A, B,
                // C] with the page holding [B] queues [A, C].
                tracks.removeAll(curTracks)
                // Positions continue from the player's current immersion position: with start 5
                // and two tracks left, click_pos is 5 and 6.
                val start = PlayerController.getImmersionPosition(EnginePlayerEnum.ImmersionPlayer)
                tracks.forEachIndexed { index, track ->
                    track.setAudioEventData(AudioEventData().apply {
                        this.setDatalogParams(currentState)
                        this.group_id = track.trackId
                        this.click_pos = start + index
                    })
                }
                PlayerController.playTracks(EnginePlayerEnum.ImmersionPlayer, tracks)
            }
        })

        // loading local data
        bindLocalData()
    }

    private fun bindLocalData() {
        // An empty entity filled with placeholders lets the layout show before real data loads.
        val artist = ArtistEntity()
        dataBuilder.fillPlaceholders(artist)
        adapter.setDataBlocks(dataBuilder.buildBlocks(artist))
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start but reloads only while the view model has no info.
        if (viewModel.isInfoEmpty()) {
            viewModel.loadArtistInfo()
        }
    }

    fun hasArtistInfo(): Boolean {
        val artist = viewModel.artistInfo.value
        // True only for a loaded artist with both a non-empty id and name.
        return artist != null && artist.artistId.isNotEmpty() && artist.name.isNotEmpty()
    }

    fun getAdapter(): ArtistBlockAdapter = adapter

    fun followArtist(artistId: String) {
        val event = GroupCollectEvent().apply {
            // When no next scene exists, the source falls back to an empty id and GroupType.None.
            this.from_group_id = (currentState.next?.groupId ?: "")
            this.from_group_type = (currentState.next?.groupType ?: GroupType.None)
            this.group_type = (GroupType.Artist)
            this.group_id = artistId
            this.request_id = (viewModel.getGroupName(artistId))
        }
        // The event is logged before the collect request is made, whatever its outcome.
        dataLogger.logData(event)
        viewModel.collectArtist(artistId)
    }

    fun unfollowArtist(artistId: String) {
        val event = GroupCancelCollectEvent().apply {
            this.from_group_id = (currentState.next?.groupId ?: "")
            this.from_group_type = (currentState.next?.groupType ?: GroupType.None)
            this.group_type = (GroupType.Artist)
            this.group_id = artistId
            this.request_id = (viewModel.getGroupName(artistId))
        }
        dataLogger.logData(event)
        viewModel.uncollectArtist(artistId)
        // Only unfollowing reloads the adapter covers; followArtist does not.
        refreshAdapter()
    }

    fun openAlbum(albumInfo: AlbumInfo) {
        val args = Bundle()
        args.putString("album_id", albumInfo.id)
        args.putParcelable("EXTRA_IMG_URL", albumInfo.urlPic)
        fragment.navigate(R.id.action_to_album, args)
    }

    fun onTrackClick(track: Track, position: Int) {
        if (!track.hasTitle()) {
            ToastUtil.showMessage(R.string.warning_no_copyright)
            return
        }

        // Only the first pageSize tracks, at most 25, go to the player cache. With 40 tracks that
        // is items 0 to 24; with 10 tracks it is all 10. The page is taken from a copy: the next
        // page's tracks are added to the list on a worker thread.
        val albumList = tracks?.let { ArrayList(it) }?.let { it.subList(0, min(pageSize, it.size)) }
        // Does nothing while tracks is still null, that is before the first artist arrives.
        albumList?.let {
            PlayingTrackCache.setTracks(it)

            val args = Bundle()
            // The clicked position is passed as-is as the index into the cached page.
            args.putInt("TRACK_INDEX", position)
            args.putBoolean("TRACK_CLICK_FROM_LIST", true)
            fragment.navigate(R.id.navigation_play, args)

            // A short first page, for example 10 tracks, requests another page of 25.
            if (it.size < pageSize) {
                loadMoreTracks()
            }
        }
    }

    fun openAlbumList(artistId: String) {
        dataLogger.logData(EnterAlbumAllEvent(artistId))
        val args = Bundle()
        args.putString("artist_id", artistId)
        fragment.navigate(R.id.action_to_album_list, args)
    }

    fun openHotSongs(artistId: String) {
        dataLogger.logData(EnterMusicAllEvent(artistId))
        val args = Bundle()
        args.putString("artist_id", artistId)
        fragment.navigate(R.id.action_to_hot_song, args)
    }

    fun showTrackMenu(trackInfo: TrackInfo) {
        // Does nothing when the fragment has no activity.
        fragment.activity?.let {
            val track = Track()
            track.fillFromTrackInfo(trackInfo)
            val listener = TrackMenuListener(it, currentState, fragment.router)
            val builder = TrackMenuDialog.Builder(it)
            builder.setTrack(track)
            val user = AccountManager.getCurrentUser()
            builder.setUserInfo(user.pendingTags, user.userId)
            // The menu can be closed only through its own actions.
            builder.setCancelable(false)
            builder.setListener(listener)
            builder.setSceneState(currentState)
            builder.show()
        }
    }

    fun startAdapterLoading() {
        adapter.resumePlayback()
    }

    fun stopAdapterLoading() {
        adapter.pausePlayback()
    }

    fun refreshAdapter() {
        adapter.loadCover()
    }

    fun loadMoreTracks() {
        // Fetched pages arrive through the viewModel.tracks observer set up in onCreate.
        viewModel.loadTracks(pageSize)
    }

    fun getRequestId(groupId: String): String {
        return viewModel.getGroupName(groupId)
    }

    fun isTrackItem(position: Int): Boolean {
        // Compares the adapter's view type with the ordinal of ArtistBlockType.TRACK.
        return adapter.getItemViewType(position) == ArtistBlockType.TRACK.ordinal
    }
}
