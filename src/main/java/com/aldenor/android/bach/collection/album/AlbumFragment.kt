/*
 * Drives an album page: the presenter hands the loaded album to bindAlbum, which stores it and
 * fills the header, collect state and track list. The user actions (collect, artist tap, play all,
 * track tap, manage or download, share) read that stored album. Each one then logs an event, calls
 * the presenter, starts playback or navigates with a Bundle of arguments. Until bindAlbum runs,
 * the stored album is null, so most actions do nothing and the id lookups fall back to "". Views
 * are looked up by id through a per-fragment cache that is emptied in onDestroyView.
 */
package com.aldenor.android.bach.collection.album

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.aldenor.android.analyse.group.GroupCancelCollectEvent
import com.aldenor.android.analyse.group.GroupCollectEvent
import com.aldenor.android.bach.R
import com.aldenor.android.bach.collection.GroupFragment
import com.aldenor.android.bach.collection.PlayAllHeader
import com.aldenor.android.bach.collection.TrackListAdapter
import com.aldenor.android.bach.common.widget.ArtistPicker
import com.aldenor.android.bach.playing.PlayingTrackCache
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.playing.service.PlayingListTypeEnum
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.MvpPresenter
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.share.logic.Platform
import com.aldenor.android.share.logic.content.ItemLink

class AlbumFragment : GroupFragment<AlbumPresenter>(PageRegistry.albumPage), PlayAllHeader.PlayAllListener {
    /**
     * Set only by bindAlbum; null until the presenter delivers a result, which every handler below
     * checks before acting.
     */
    private var album: AlbumEntity? = null

    override fun createPresenter(context: Context): AlbumPresenter {
        return createAlbumPresenter(context)
    }

    protected fun createAlbumPresenter(context: Context): AlbumPresenter {
        return AlbumPresenter(context, this)
    }

    override fun onBindViews(contentView: View) {
        setTitleRes(R.string.album_title)
        setShowRemove(false)
        setPlayAllListener(this)
        // Uses context!!, so this must run while the fragment is attached or it throws.
        bindAdapter(AlbumHeaderAdapter(context!!))
    }

    fun bindAlbum(album: AlbumEntity?) {
        this.album = album
        if (album != null) {
            // The cover is requested at 100 by 100 and the same URL feeds both the blurred
            // background and the header image.
            val coverUrl = album.coverUrl.getImgUrl(100, 100)
            loadBlurBackground(coverUrl)
            bindInfo(
                coverUrl,
                album.name,
                album.joinArtistNames(),
                album.intro,
                album.countPlayed2,
                album.countCollected2.toInt()
            )
            setCollected(album.collected)
            setTracks(album.tracks, album.tracks.size, 10)
        }

        // Called outside the null check, so the postponed enter transition starts even when no
        // album was delivered and the screen does not stay frozen.
        startPostponedEnterTransition()
        startFpsMonitor()
    }

    override fun onCollectClick() {
        album?.let {
            val like = !it.collected
            if (like) {
                // Only the "like" branch updates the button here; both branches then pass the new
                // state to the presenter.
                setCollected(like, true)
                ToastUtil.showMessage(R.string.playlist_added_to_your_collection)
                getPageTracker().logData(GroupCollectEvent())
            } else {
                ToastUtil.showMessage(R.string.playlist_remove_to_your_collection)
                getPageTracker().logData(GroupCancelCollectEvent())
            }
            (presenter as AlbumPresenter).updateCollected(like)
        }
    }

    override fun onOwnerClick() {
        album?.let {
            val artists = it.artists
            if (artists != null) {
                // Leaves quietly if the fragment has already been detached when the owner is
                // tapped.
                val context = context ?: return

                ArtistPicker(context, object : ArtistPicker.Listener {
                    override fun onArtistSelected(artist: ArtistEntity?) {
                        artist?.let {
                            val arguments = Bundle()
                            getPageTracker().logGroupClick(it.artistId, GroupType.Artist)
                            arguments.putString("artist_id", it.artistId)
                            // The qualified this@AlbumFragment is needed because plain this here
                            // is the anonymous listener, not the fragment.
                            this@AlbumFragment.navigate(R.id.action_to_artist, arguments)
                        }
                    }
                }).show(artists)
            }
        }
    }

    override fun onPlayAll(tracks: List<Track>) {
        val context = this.context ?: return

        if (album != null) {
            (presenter as AlbumPresenter).reload()

            PlayerController.playTrackList(
                EnginePlayerEnum.ImmersionPlayer,
                context,
                tracks,
                sceneState,
                true,
                PlayingListTypeEnum.Album,
                album?.albumId ?: ""
            )
        }
    }

    override fun onTrackClick(track: Track, position: Int) {
        if (!track.hasTitle()) {
            ToastUtil.showMessage(R.string.track_list_item_not_playable)
            return
        }
        // Every track in the list is given audio event data before the list is cached, not only
        // the clicked one.
        tracks?.forEach {
            fillAudioEventData(it)
        }
        getPageTracker().logGroupClick(track.trackId, GroupType.Track, position)

        // The full list is cached for the player and only the index travels in the Bundle. For
        // example, tapping the third row sends TRACK_INDEX 2 with the whole album list.
        PlayingTrackCache.setTracks(tracks)

        val arguments = Bundle().apply {
            putInt("TRACK_INDEX", position)
            putBoolean("EXTRA_NEED_LOAD_SIMILAR", true)
            putBoolean("TRACK_CLICK_FROM_LIST", true)
            putSerializable("PLAYING_LIST_TYPE", PlayingListTypeEnum.Album)
            putSerializable("PLAYING_LIST_ID", album?.albumId)
        }

        navigate(R.id.navigation_play, arguments)
    }

    override fun onManage(tracks: List<Track>) {
        val arguments = Bundle()
        // The album id may be null here if bindAlbum has not delivered an album yet.
        arguments.putString("album_id", album?.albumId)

        navigate(R.id.action_to_song_manage, arguments)
    }

    override fun onDownload(tracks: List<Track>) {
        // Download reuses the manage screen with the same album id.
        onManage(tracks)
    }

    override fun getItemLink(platform: Platform): ItemLink? {
        // Copied to a local val so the null check smart-casts the mutable field.
        val album = album
        return if (album != null) ItemLink(
            album.albumId,
            ItemLink.ItemType.ALBUM,
            platform,
            Uri.parse(album.shareUrl)
        ) else null
    }

    override fun getGroupId(): String {
        return album?.albumId ?: ""
    }

    fun initData() {}

    override fun initViews(contentView: View) {
        getViewById(R.id.playlistCollectView)!!.visibility = View.VISIBLE
    }

    private var viewCache13: HashMap<Int, View?>? = null

    /**
     * Found views are cached by id, so repeated lookups skip findViewById. A null result is stored
     * but looked up again on the next call. When the fragment has no view, null is returned and
     * nothing is cached.
     */
    fun getViewById(n: Int): View? {
        if (this.viewCache13 == null) {
            this.viewCache13 = HashMap()
        }
        var v = this.viewCache13!![Integer.valueOf(n)]
        if (v == null) {
            v = this.view
            if (v == null) {
                return null
            }
            v = v.findViewById(n)
            this.viewCache13!![Integer.valueOf(n)] = v
        }
        return v
    }

    /**
     * Must run when the view is destroyed so a recreated view never gets views from the old
     * hierarchy.
     */
    fun clearViewCache() {
        if (this.viewCache13 != null) {
            this.viewCache13!!.clear()
            return
        }
    }

    class AlbumHeaderAdapter(context: Context) : TrackListAdapter(context) {
        override fun bindPlayAllHeader(toolBar: PlayAllHeader) {
            toolBar.setManagerVisible(true)
        }

        /**
         * The row's text is the track's artist names joined by ", ". For example, artists A and B
         * give "A, B", and an empty artist list leaves the text empty.
         */
        override fun bindItemText(nameView: TextView, track: Track) {
            val artists = track.artists
            val stringBuilder = StringBuffer()
            for (artist in artists) {
                if (stringBuilder.length > 0) {
                    stringBuilder.append(", ")
                }
                stringBuilder.append(artist.name)
            }
            nameView.text = stringBuilder.toString()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
