/*
 * Shows one playlist as a group page. The presenter hands over a PlaylistEntity through
 * onPlaylistLoaded, and the fragment stores it and fills the header, collect state, track list and
 * owner-only controls from it. Most click handlers read that stored entity, so they do nothing, or
 * send an empty or null id, until it has loaded. Tapping a track opens the play screen through
 * PlayingTrackCache and a bundle, while play-all passes the list straight to PlayerController.
 * Reloads, collect changes, track removal and deletion are passed to the presenter, and several
 * actions log events on the page tracker.
 */
package com.aldenor.android.bach.collection.playlist

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.util.Pair
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.account.AccountManager
import com.aldenor.android.analyse.group.GroupCancelCollectEvent
import com.aldenor.android.analyse.group.GroupCollectEvent
import com.aldenor.android.analyse.group.GroupDelEvent
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.navigation.SharedElementProvider
import com.aldenor.android.bach.collection.GroupFragment
import com.aldenor.android.bach.collection.PlayAllHeader
import com.aldenor.android.bach.collection.TrackListAdapter
import com.aldenor.android.bach.common.utils.CollectionUtils
import com.aldenor.android.bach.design.widget.dialog.AlertDialogBuilder
import com.aldenor.android.bach.playing.PlayingTrackCache
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.playing.service.PlayingListTypeEnum
import com.aldenor.android.bach.track.TrackMenuDialog
import com.aldenor.android.bach.track.TrackMenuListener
import com.aldenor.android.bach.user.profile.UserNavigator
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.share.logic.Platform
import com.aldenor.android.share.logic.content.ItemLink

class PlaylistFragment : GroupFragment<PlaylistPresenter>(PageRegistry.playlistPage), SharedElementProvider, PlayAllHeader.PlayAllListener {
    override fun initViews(contentView: View) {
        // At this point nothing has loaded, so visibility comes from the presenter.
        // onPlaylistLoaded sets it again from the loaded owner id.
        setEditVisible(presenter.isOwnPlaylist())

         // The same ivMore view is later shown or hidden by setEditVisible.
         requireView().findViewById<ImageView>(R.id.ivMore)!!.setOnClickListener { 
             openMoreMenu()
         }

        requireView().findViewById<View>(R.id.playlistCollectView)!!.visibility = View.VISIBLE
    }

    override fun onContentViewCreated(contentView: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(contentView, savedInstanceState)

        // Pulling to refresh reloads the playlist through the presenter, passing false.
        refreshView.a(object : com.scwang.smartrefresh.layout.c.b {
            override fun a(it: com.scwang.smartrefresh.layout.a.j) {
                presenter.loadPlaylist(false)
            }
        })
    }

    override fun onBindViews(contentView: View) {
        setTitleRes(R.string.playlist_title)
        bindAdapter(playlistAdapter)
        setPlayAllListener(this)
        startPostponedEnterTransition()

        // The track menu is built only while an activity is attached, and it takes the current
        // scene state.
        activity?.let { trackMenuListener = PlaylistTrackMenu(it, this@PlaylistFragment.sceneState) }
    }

    /**
     * Assigned only in onPlaylistLoaded and null until then, which is why the handlers below
     * return early or fall back.
     */
    private var playlist: PlaylistEntity? = null

    /**
     * Built on first use in onBindViews and needs an attached context because of the non-null
     * assertion.
     */
    private val playlistAdapter: PlaylistAdapter by lazy { PlaylistAdapter(context!!) }

    override fun createPresenter(context: Context): PlaylistPresenter {
        return PlaylistPresenter(context, this)
    }

    fun onPlaylistLoaded(it: PlaylistEntity) {
        playlist = it
        // A single cover URL sized 100 by 100 feeds both the blurred background and the header.
        val cover = it.urlCover.getImgUrl(100, 100)

        loadBlurBackground(cover)
        bindInfo(cover, it.title, it.owner?.nickname, it.description, it.countPlayed, it.countCollected.toInt())
        setCollected(it.collected)
        // The user owns the playlist when its owner id equals the session key. This one flag
        // drives the remove and edit controls.
        val isMine = it.ownerId == AccountManager.getSessionKey()
        // extra info flags of the group header
        val extraInfoFlags = if (isMine && CollectionUtils.isNullOrEmpty(it.tracks)) 8 else 10
        // The flag is 8 only when the owner views an empty track list, and 10 in every other case,
        // including any non-owner.
        setTracks(it.tracks, it.tracks.size, extraInfoFlags)
        setShowRemove(isMine)
        setEditVisible(isMine)

        requireView().findViewById<ImageView>(R.id.featureIcon)!!.visibility = if (it.featured) View.VISIBLE else View.GONE
    }

    override fun onCoverClick() {
        playlist?.let {
            val bundle = Bundle()
            bundle.putString("playlist_id", it.playlistId)
            navigate(R.id.action_to_playlist_detail, bundle)
        }
    }

    override fun onCollectClick() {
        // The new state is the inverse of the stored flag. The entity is not changed here; the
        // presenter gets the new value.
        val playlist = playlist ?: return
        val collected = !playlist.collected
        com.bytedance.common.utility.f.b("PlaylistFragment", "collected: $collected")
        if (collected) {
            ToastUtil.showMessage(R.string.playlist_added_to_your_collection)
            setCollected(collected, true)
            getPageTracker().logData( GroupCollectEvent())
        } else {
            ToastUtil.showMessage(R.string.playlist_remove_to_your_collection)
            getPageTracker().logData(GroupCancelCollectEvent())
        }
        // Reached in both branches, so the presenter always receives the toggled value.
        presenter.updateCollected(collected)
    }

    override fun onOwnerClick() {
        playlist?.let {
            // This return leaves onOwnerClick entirely when there is no owner id, so nothing is
            // logged and there is no navigation.
            val ownerId = it.ownerId ?: return
            getPageTracker().logGroupClick(ownerId, GroupType.User)
            UserNavigator.navigateToUser(ownerId, this)
        }
    }

    override fun onTrackClick(track: Track, position: Int) {
        // A track without a title counts as unplayable. It only shows a toast.
        if (!track.hasTitle()) {
            ToastUtil.showMessage(R.string.track_list_item_not_playable)
        } else {
            // Audio event data is filled in for every track before the list is cached, so the play
            // screen receives the filled tracks.
            tracks?.forEach {
                fillAudioEventData(it)
            }
            getPageTracker().logGroupClick(track.trackId, GroupType.Track, position)
            // The play screen gets the whole list from PlayingTrackCache and the start point from
            // the bundle. For example, position 2 is sent as TRACK_INDEX 2.
            PlayingTrackCache.setTracks(tracks)
            val bundle = Bundle()
            bundle.putInt("TRACK_INDEX", position)
            bundle.putBoolean("EXTRA_NEED_LOAD_SIMILAR", true)
            bundle.putBoolean("TRACK_CLICK_FROM_LIST", true)
            bundle.putSerializable("PLAYING_LIST_TYPE", PlayingListTypeEnum.PlayList)
            // This is null if the playlist has not loaded.
            bundle.putSerializable("PLAYING_LIST_ID", playlist?.playlistId)
            navigate(R.id.navigation_play, bundle)

        }

    }

    /**
     * Needs a context, a loaded playlist and a non-empty list. Otherwise it does nothing.
     */
    override fun onPlayAll(tracks: List<Track>) {
        val context = context ?: return
        val playlist = playlist ?: return
        if (CollectionUtils.isNullOrEmpty(tracks)) {
            return
        }
        // Each track's audio source is set to this playlist first, and its event data is filled in
        // afterwards.
        tracks.forEach { track ->
            track.audioSource = playlist
            fillAudioEventData(track)
        }


        presenter.onPlayAll()
        // Playback uses the immersion player, marked with the playlist type and this playlist's
        // id.
        PlayerController.playTrackList(EnginePlayerEnum.ImmersionPlayer,  context , tracks, sceneState, true, PlayingListTypeEnum.PlayList, playlist?.playlistId ?: "")
    }

    /**
     * There is no share link until the playlist has loaded.
     */
    override fun getItemLink(platform: Platform): ItemLink? {
        return playlist?.let { entity ->
            ItemLink(entity.playlistId, ItemLink.ItemType.PLAYLIST, platform, Uri.parse(entity.shareUrl))
        }
    }

    /**
     * The manage screen is opened with the playlist id only.
     */
    override fun onManage(tracks: List<Track>) {
        val bundle = Bundle().also {
            it.putString("playlist_id", playlist?.playlistId)
        }
        navigate(R.id.action_to_song_manage, bundle)
    }

    /**
     * Download opens the same manage screen.
     */
    override fun onDownload(tracks: List<Track>) {
        onManage(tracks)
    }

    /**
     * After the base delete, the presenter removes the selected tracks and one GroupDelEvent with
     * the track group type is logged for each of them.
     */
    private inner class PlaylistTrackMenu(owner: FragmentActivity, sceneState: SceneState) : TrackMenuListener(owner, sceneState, router) {
        override fun onDelete(dialog: TrackMenuDialog, selectedTracks: List<Track>) {
            super.onDelete(dialog, selectedTracks)
            presenter.removeTracks(selectedTracks)
            for (track in selectedTracks) {
                val event = GroupDelEvent()
                event.group_type = GroupType.Track.label
                event.group_id = track.trackId
                getPageTracker().logData(event)
            }
        }
    }

    /**
     * Always shows the manage button in the play-all header.
     */
    inner class PlaylistAdapter(context: Context) : TrackListAdapter(context) {
        override fun bindPlayAllHeader(toolBar: PlayAllHeader) {
            toolBar.setManagerVisible(true)
        }

        override fun bindItemText(nameView: TextView, track: Track) {
            val artists = track.artists
            val album = track.albumInfo
            // Artists A and B with album X give "A, B · X". No artists gives just the album name,
            // or an empty string. Artists without an album give "A · ".
            nameView.text = if (artists.isEmpty()) {
                album?.name ?: ""
            } else {
                "${artists.joinToString(", ") { it.name }} · ${album?.name ?: ""}"
            }
        }
    }

       override fun getSharedElements(targetId: Int): Array<Pair<View, String>>? {
        // The shared transition applies only to the playlist detail screen, carrying the cover and
        // background under these names. Other targets get null.
        return if (targetId == R.id.playlistDetailFragment) {
            arrayOf(Pair(groupCover as View, "group_cover"), Pair(groupBackground as View, "group_cover_background"))
        } else null
    }

    private fun openMoreMenu() {
        val cxt = activity ?: return
        // The menu uses the presenter's playlist, not the fragment field. Delete goes through a
        // confirmation dialog, and add-song uses the "list" entrance.
        PlaylistMenuDialog(cxt, presenter.playlist, object : PlaylistMenuDialog.Listener {
            override fun onDelete() {
                showDeleteConfirm()
            }

            override fun onAddSong() {
                openAddSong("list")
            }

        }).show()
    }

    /**
     * Showing makes ivEdit visible and routes its clicks to editPlaylist. Hiding leaves ivEdit as
     * it is and only sets ivMore to GONE.
     */
    fun setEditVisible(visible: Boolean) {
        if (visible){
            val iv = requireView().findViewById<ImageView>(R.id.ivEdit)!!
            iv.setVisibility(View.VISIBLE)
            requireView().findViewById<ImageView>(R.id.ivEdit)!!.setOnClickListener {
                presenter.editPlaylist()
            }
        }
        requireView().findViewById<ImageView>(R.id.ivMore)!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun showDeleteConfirm() {
        val activity = activity ?: return
        // Both buttons share this listener. Only the positive button deletes, and any button
        // cancels the dialog.
        val listener = DialogInterface.OnClickListener { dialog, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                presenter.deletePlaylist()
            }
            dialog?.cancel()
        }
        AlertDialogBuilder(activity)
                .setMessage(R.string.playlist_message_delete_playlist_confirm)
                .setNegativeButton(R.string.cancel, listener)
                .setPositiveButton(R.string.delete, listener)
                .setCancelable(true).create().show()
    }

    override fun onEmptyViewClick() {
        // The empty view opens add-song with the "detail" entrance.
        openAddSong("detail")
    }
    fun openAddSong(entrance: String) {
        val bundle = Bundle()
        // For example, tracks t1 and t2 send ["t1","t2"]. With no playlist or no tracks, the
        // bundle holds only the position.
        val trackIds = playlist?.tracks?.map { it.trackId }
        if (!CollectionUtils.isNullOrEmpty(trackIds)) {
            bundle.putStringArrayList("track_id_list", ArrayList(trackIds!!))
        }
        bundle.putString("position", entrance)
        navigate(R.id.action_to_add_song, bundle)
    }

    override fun getGroupId(): String {
        // Returns an empty string until the playlist loads.
        return playlist?.playlistId ?: ""
    }
}
