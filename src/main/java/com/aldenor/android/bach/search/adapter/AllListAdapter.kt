/*
 * Flattens a combined search result into a single RecyclerView list of entity rows, grouped under
 * a top-results header and per-category title rows, and forwards taps to a listener. setData
 * rebuilds the flat `items` list and the track lists in a fixed section order, then asks for a
 * full redraw. Each row's type picks its holder, and each holder reads its `Item` back from a view
 * tag when clicked. The track lists give the track index that is passed to the listener. Playback
 * callbacks store the playing track id and redraw, so song rows can colour the playing track.
 */
package com.aldenor.android.bach.search.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.db.fillFromTrackInfo
import com.aldenor.android.bach.common.utils.PlaybackStateTarget
import com.aldenor.android.bach.mymusic.adapter.holder.BaseUserViewHolder
import com.aldenor.android.bach.search.list.SongListPage
import com.aldenor.android.bach.search.model.AllResult
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.db.User
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.ArtistInfo
import com.aldenor.android.entities.FeedChannel
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.TrackInfo
import com.aldenor.android.entities.UserInfo

class AllListAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), PlaybackStateTarget {
    companion object {
        /**
         * View types are stored in each Item by setData/createItem. None of them is 0, so
         * getNextItemType can use 0 to mean there is no next row.
         */
        private const val TYPE_TRACK = 0x01

        private const val TYPE_CHANNEL = 0x02
        private const val TYPE_TOP = 0x03
        private const val TYPE_USER = 0x04
        private const val TYPE_ARTIST = 0x05
        private const val TYPE_PLAYLIST = 0x06
        private const val TYPE_ALBUM = 0x07
        private const val TYPE_GROUP_TRACK = 0x08
        private const val TYPE_GROUP_PLAYLIST = 0x09
        private const val TYPE_GROUP_ALBUM = 0x0a
        private const val TYPE_GROUP_ARTIST = 0x0b
        private const val TYPE_GROUP_USER = 0x0c
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Stays null until setListener is called, and every click handler uses `?.`, so taps before
     * that are silently dropped.
     */
    private var listener: SongListPage.SongListener? = null
    /**
     * Compared with each Track.trackId in SongViewHolder.bind to choose the title colour. It is
     * set by showPlaying and cleared by showStopped and refreshPlayState.
     */
    private var playingTrackId: String? = null

    /**
     * primaryColor marks the song whose id equals playingTrackId, and secondaryColor is used for
     * every other song row.
     */
    private val primaryColor: Int = context.resources.getColor(R.color.color_set_c1)
    private val secondaryColor: Int = context.resources.getColor(R.color.color_set_c2)

    /**
     * The flat row list: header and title rows are mixed with entity rows, and the list index
     * equals the adapter position.
     */
    private val items = ArrayList<Item>()
    /**
     * Holds every Track created in setData, from both top results and regular tracks, so
     * isTrackShown can search one list.
     */
    private val allTracks = ArrayList<Track>()
    /**
     * Only tracks built from TrackInfo in createItem. An Item's position indexes into this list
     * when the Item is marked isTop.
     */
    private val topTracks = ArrayList<Track>()
    /**
     * Plain Track results, in order. Non-top song Items carry their index in this list as
     * position.
     */
    private val tracks = ArrayList<Track>()

    /**
     * All five group types and any unknown type inflate the same title layout, and
     * GroupTitleViewHolder.bind sets the text.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // The top-result header row is inflated but never bound, because onBindViewHolder has
            // no branch for TopResultViewHolder.
            TYPE_TOP -> TopResultViewHolder(inflater.inflate(R.layout.search_list_item_search_top_result, parent, false))
            TYPE_USER -> UserViewHolder(inflater.inflate(R.layout.page_list_item_user, parent, false))
            TYPE_PLAYLIST -> PlaylistViewHolder(inflater.inflate(R.layout.page_list_item_playlist, parent, false))
            TYPE_ARTIST -> ArtistViewHolder(inflater.inflate(R.layout.page_list_item_artist, parent, false))
            TYPE_ALBUM -> AlbumViewHolder(inflater.inflate(R.layout.page_list_item_album, parent, false))
            TYPE_TRACK -> SongViewHolder(inflater.inflate(R.layout.search_list_item_song, parent, false))
            TYPE_CHANNEL -> ChannelViewHolder(inflater.inflate(R.layout.page_list_item_channel, parent, false))
            TYPE_GROUP_TRACK -> GroupTitleViewHolder(inflater.inflate(R.layout.search_list_item_group_title, parent, false))
            TYPE_GROUP_PLAYLIST -> GroupTitleViewHolder(inflater.inflate(R.layout.search_list_item_group_title, parent, false))
            TYPE_GROUP_ALBUM -> GroupTitleViewHolder(inflater.inflate(R.layout.search_list_item_group_title, parent, false))
            TYPE_GROUP_ARTIST -> GroupTitleViewHolder(inflater.inflate(R.layout.search_list_item_group_title, parent, false))
            TYPE_GROUP_USER -> GroupTitleViewHolder(inflater.inflate(R.layout.search_list_item_group_title, parent, false))
            else -> GroupTitleViewHolder(inflater.inflate(R.layout.search_list_item_group_title, parent, false))
        }
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    /**
     * Returns the view type of the following row, or 0 past the end. For example, with 5 items,
     * position 4 gives next = 5, which is not below 5, so the result is 0.
     */
    fun getNextItemType(position: Int): Int {
        val next = position + 1
        return if (next < items.size) items[next].type else 0
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Picks the branch by holder class and casts item.value to the type createItem paired with
     * that view type, so the two must stay in step.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder is SongViewHolder) {
            // Both the row and its more button carry the Item, because SongViewHolder.onClick is
            // registered on both and reads `v.tag`.
            holder.itemView.tag = item
            holder.moreButton.tag = item
            // isTop turns on the top-result name label and also selects topTracks instead of
            // tracks when the row is tapped.
            holder.bind(item.value as Track, playingTrackId, item.isTop)
        } else if (holder is ArtistViewHolder) {
            holder.bind(item.value as ArtistEntity)
            holder.itemView.tag = item
        } else if (holder is AlbumViewHolder) {
            holder.bind(item.value as AlbumEntity)
            holder.itemView.tag = item
        } else if (holder is UserViewHolder) {
            holder.bind(item.value as User)
            holder.itemView.tag = item
        } else if (holder is PlaylistViewHolder) {
            holder.bind(item.value as PlaylistEntity)
            holder.itemView.tag = item
        } else if (holder is ChannelViewHolder) {
            holder.bind(item.value as FeedChannel)
            holder.itemView.tag = item
        } else if (holder is GroupTitleViewHolder) {
            // Group titles take the whole Item, because the holder needs its type for the title
            // and its Boolean value for the "more" link.
            holder.bind(item)
        }
    }

    /**
     * All four lists are cleared first, so track indices restart at 0 and isTrackShown reflects
     * only this result. Sections are appended in this order, each only if non-empty: top results,
     * tracks, albums, playlists, artists, users.
     */
    fun setData(result: AllResult) {
        items.clear()
        allTracks.clear()
        topTracks.clear()
        tracks.clear()

        if (result.topItems.isNotEmpty()) {
            // The header row carries the ItemHolder object as its value. That value is never read,
            // because TopResultViewHolder is not bound.
            items.add(Item(TYPE_TOP, ItemHolder, 0))
            var position = 0
            for (v in result.topItems) {
                val item = createItem(v, position++)
                // isTop is set after createItem returns, so it does not affect which track list
                // createItem appends to.
                item.isTop = true
                items.add(item)
            }
        }

        if (result.tracks.isNotEmpty()) {
            // The title row's value is the Boolean hasMoreTracks flag. GroupTitleViewHolder.bind
            // uses it to show the "more" link and make the row clickable.
            items.add(Item(TYPE_GROUP_TRACK, result.hasMoreTracks, 0))
            var position = 0
            for (v in result.tracks) {
                items.add(createItem(v, position++))
            }
        }

        if (result.albums.isNotEmpty()) {
            items.add(Item(TYPE_GROUP_ALBUM, result.hasMoreAlbums, 0))
            var position = 0
            for (v in result.albums) {
                items.add(createItem(v, position++))
            }
        }

        if (result.playlists.isNotEmpty()) {
            items.add(Item(TYPE_GROUP_PLAYLIST, result.hasMorePlaylists, 0))
            var position = 0
            for (v in result.playlists) {
                items.add(createItem(v, position++))
            }
        }

        if (result.artists.isNotEmpty()) {
            items.add(Item(TYPE_GROUP_ARTIST, result.hasMoreArtists, 0))
            var position = 0
            for (v in result.artists) {
                items.add(createItem(v, position++))
            }
        }

        if (result.users.isNotEmpty()) {
            items.add(Item(TYPE_GROUP_USER, result.hasMoreUsers, 0))
            var position = 0
            for (v in result.users) {
                items.add(createItem(v, position++))
            }
        }

        // Requests a full redraw, because the whole list has been replaced.
        notifyDataSetChanged()
    }

    /**
     * Converts one result object into a row. The entity kinds keep the section-relative position
     * passed in. Track and TrackInfo instead use their index in the list they were just appended
     * to. For example, the first TrackInfo gets topTracks.size - 1 = 0, and the next gets 1.
     */
    private fun createItem(data: Any, position: Int): Item {
        return when (data) {
            is Track -> {
                // A Track goes into both allTracks (for playback lookups) and tracks (for click
                // indices).
                allTracks.add(data)
                tracks.add(data)
                Item(TYPE_TRACK, data, tracks.size - 1)
            }
            is PlaylistEntity -> {
                Item(TYPE_PLAYLIST, data, position)
            }
            is ArtistEntity -> {
                Item(TYPE_ARTIST, data, position)
            }
            is User -> {
                Item(TYPE_USER, data, position)
            }
            is AlbumEntity -> {
                Item(TYPE_ALBUM, data, position)
            }
            is FeedChannel -> {
                Item(TYPE_CHANNEL, data, position)
            }
            is TrackInfo -> {
                // TrackInfo is turned into a fresh Track so song rows bind only Track. It is also
                // added to allTracks so isTrackShown covers top results.
                val track = Track()
                track.fillFromTrackInfo(data)
                topTracks.add(track)
                allTracks.add(track)
                Item(TYPE_TRACK, track, topTracks.size - 1)
            }
            is ArtistInfo -> {
                val artist = ArtistEntity()
                artist.bindArtistInfo(data)
                // For Info-derived entities the label is baked into the stored name through a
                // search_top_* format string. Song rows instead add their label at bind time
                // through showLabel.
                artist.name = context.getString(R.string.search_top_artist_name, artist.name)
                Item(TYPE_ARTIST, artist, position)
            }
            is PlaylistInfo -> {
                val playlist = PlaylistEntity()
                playlist.updateFromPlaylistInfo(data, data.shareUrl)
                playlist.title = context.getString(R.string.search_top_playlist_name, playlist.title)
                Item(TYPE_PLAYLIST, playlist, position)
            }
            is AlbumInfo -> {
                val album = AlbumEntity()
                album.updateFromAlbumInfo(data, data.shareUrl)
                album.name = context.getString(R.string.search_top_album_name, album.name)
                Item(TYPE_ALBUM, album, position)
            }
            is UserInfo -> {
                val user = User()
                user.updateFromUserInfo(data)
                user.nickname = context.getString(R.string.search_top_user_name, user.nickname)
                Item(TYPE_USER, user, position)
            }
            else -> {
                // Any other type throws. setData then stops before notifyDataSetChanged, leaving
                // the lists partly rebuilt.
                throw IllegalStateException("非法数据")
            }
        }
    }

    // Placeholder value of the top result header row
    private object ItemHolder : BaseInfo

    /**
     * A single adapter row: its view type, the bound object, an index handed to the listener, and
     * whether it belongs to the top-results section.
     */
    private class Item(
            val type: Int,
            val value: Any,
            val position: Int,
            var isTop: Boolean = false) {

        /**
         * Two Items are equal when all four fields match, and value is compared with its own
         * equals.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Item) return false
            return type == other.type
                    && value == other.value
                    && position == other.position
                    && isTop == other.isTop
        }

        /**
         * Combines the same four fields as equals with the usual multiply-by-31 scheme, counting
         * isTop as 1 or 0, so equal Items hash alike.
         */
        override fun hashCode(): Int {
            var result = type
            result = 31 * result + value.hashCode()
            result = 31 * result + position
            result = 31 * result + if (isTop) 1 else 0
            return result
        }

        override fun toString(): String {
            return "Item(type=$type, value=$value, position=$position, isTop=$isTop)"
        }
    }

    /**
     * Listens for taps on the whole row and on the more button, and for long presses on the row.
     */
    private inner class SongViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        private val coverView: AsyncImageView = itemView.findViewById(R.id.ivAlbumCover)!!
        private val songNameView: TextView = itemView.findViewById(R.id.tvSongName)!!
        private val artistNameView: TextView = itemView.findViewById(R.id.tvArtistName)!!
        private val albumNameView: TextView = itemView.findViewById(R.id.tvAlbumName)!!
        val moreButton: ImageView = itemView.findViewById(R.id.ivMore)!!
        private val explicitView: TextView = itemView.findViewById(R.id.tvExplicit)!!

        init {
            itemView.setOnClickListener(this)
            moreButton.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        /**
         * Chooses topTracks or tracks to match how item.position was assigned in createItem. The
         * more button starts playback, while a row tap reports a track click.
         */
        override fun onClick(v: View) {
            val item = v.tag as Item
            val tracks = if (item.isTop) topTracks else tracks
            if (v.id == R.id.ivMore) {
                listener?.onTrackPlay(item.position, tracks)
            } else {
                listener?.onTrackClick(item.position, tracks)
            }
        }

        /**
         * Does the same as the more button, and returns true so the long press is consumed.
         */
        override fun onLongClick(v: View): Boolean {
            val item = v.tag as Item
            val tracks = if (item.isTop) topTracks else tracks
            listener?.onTrackPlay(item.position, tracks)
            return true
        }

        /**
         * Cover and album name are only updated when albumInfo is non-null. Otherwise these views
         * keep whatever they showed before.
         */
        internal fun bind(track: Track, playingId: String?, showLabel: Boolean) {
            val albumEntity = track.albumInfo
            if (albumEntity != null) {
                coverView.setUrl(albumEntity.coverUrl.getImgUrl())
                albumNameView.text = albumEntity.name
            }
            // Visibility of the explicit tag follows track.hidden.
            explicitView.visibility = if (track.hidden) View.VISIBLE else View.GONE
            // When showLabel is true, the name is wrapped in the top-track format string.
            songNameView.text = if (showLabel) context.getString(R.string.search_top_track_name, track.name) else track.name
            artistNameView.text = track.getAllArtistName()
            // When the id matches, the song title is highlighted. Both branches set a colour
            // because holders are reused across rows.
            if (track.trackId == playingId) {
                songNameView.setTextColor(primaryColor)
            } else {
                songNameView.setTextColor(secondaryColor)
            }
            // Tracks without a title are drawn at 40% alpha. The else branch restores full alpha
            // for reused holders.
            if (!track.hasTitle()) {
                songNameView.alpha = 0.4f
            } else {
                songNameView.alpha = 1.0f
            }
        }
    }

    /**
     * Has no fields or bind method; it only shows the inflated header layout.
     */
    private inner class TopResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    /**
     * Reads the Item placed in the row tag by onBindViewHolder and reports the User with its
     * section position.
     */
    inner class UserViewHolder(itemView: View) : BaseUserViewHolder(itemView) {
        override fun onClick(view: View) {
            val item = view.tag as Item
            listener?.onUserClick(item.value as User, item.position)
        }
    }

    /**
     * Same pattern as UserViewHolder, casting the tagged value to ArtistEntity.
     */
    inner class ArtistViewHolder(itemView: View) : com.aldenor.android.bach.mymusic.adapter.holder.ArtistViewHolder(itemView) {
        override fun onClick(view: View) {
            val item = view.tag as Item
            listener?.onArtistClick(item.value as ArtistEntity, item.position)
        }
    }

    inner class AlbumViewHolder(itemView: View) : com.aldenor.android.bach.mymusic.adapter.holder.AlbumViewHolder(itemView) {
        /**
         * This override takes a nullable view and returns early on null before reading the tag.
         */
        override fun onClick(view: View?) {
            if (view == null) return
            val item = view.tag as Item
            listener?.onAlbumClick(item.value as AlbumEntity, item.position)
        }
    }

    /**
     * Same pattern as UserViewHolder, casting the tagged value to PlaylistEntity.
     */
    inner class PlaylistViewHolder(itemView: View) : com.aldenor.android.bach.mymusic.adapter.holder.PlaylistViewHolder(itemView) {
        override fun onClick(view: View) {
            val item = view.tag as Item
            listener?.onPlaylistClick(item.value as PlaylistEntity, item.position)
        }
    }

    /**
     * Binds a FeedChannel row and reports taps with the channel and its section position.
     */
    inner class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val coverView: AsyncImageView = itemView.findViewById(R.id.ivChannelCover)!!
        private val channelNameView: TextView = itemView.findViewById(R.id.tvChannelName)!!
        private val songCountView: TextView = itemView.findViewById(R.id.tvSongCount)!!
        private val playlistCountView: TextView = itemView.findViewById(R.id.tvPlaylistCount)!!

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            val item = view.tag as Item
            listener?.onChannelClick(item.value as FeedChannel, item.position)
        }

        internal fun bind(channel: FeedChannel) {
            coverView.setUrl(channel.iconUrl.getImgUrl())
            // The channel name is wrapped in the genre format string.
            channelNameView.text = context.getString(R.string.search_top_genre_name, channel.channelName)
            // Song and playlist counts are always hidden in this list.
            songCountView.visibility = View.GONE
            playlistCountView.visibility = View.GONE
        }
    }

    private inner class GroupTitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val titleView: TextView = itemView.findViewById(R.id.tvTitle)!!
        private val moreView: TextView = itemView.findViewById(R.id.tvMore)!!

        fun bind(item: Item) {
            // The tag holds the Int view type rather than the Item, and onClick casts it back with
            // `as Int`.
            itemView.tag = item.type
            // Only a Boolean value changes the link. When it is false, INVISIBLE keeps the layout
            // space while the listener is removed, so the row ignores taps.
            when (val value = item.value) {
                is Boolean -> {
                    if (value) {
                        moreView.visibility = View.VISIBLE
                        itemView.setOnClickListener(this)
                    } else {
                        moreView.visibility = View.INVISIBLE
                        itemView.setOnClickListener(null)
                    }
                }
            }
            // A type outside the five group constants leaves the title text unchanged.
            when (item.type) {
                TYPE_GROUP_TRACK -> titleView.setText(R.string.title_songs)
                TYPE_GROUP_PLAYLIST -> titleView.setText(R.string.title_playlists)
                TYPE_GROUP_ALBUM -> titleView.setText(R.string.title_albums)
                TYPE_GROUP_ARTIST -> titleView.setText(R.string.title_artists)
                TYPE_GROUP_USER -> titleView.setText(R.string.title_users)
            }
        }

        /**
         * Maps the tagged group type to the matching GroupType. It only fires for rows whose
         * hasMore flag was true.
         */
        override fun onClick(v: View) {
            when (v.tag as Int) {
                TYPE_GROUP_TRACK -> listener?.onSeeAll(GroupType.Track)
                TYPE_GROUP_PLAYLIST -> listener?.onSeeAll(GroupType.Playlist)
                TYPE_GROUP_ALBUM -> listener?.onSeeAll(GroupType.Album)
                TYPE_GROUP_ARTIST -> listener?.onSeeAll(GroupType.Artist)
                TYPE_GROUP_USER -> listener?.onSeeAll(GroupType.User)
            }
        }
    }

    /**
     * Returns true before the first setData and whenever every section of the last result was
     * empty, since headers are only added for non-empty sections.
     */
    fun isEmpty2(): Boolean {
        return items.isEmpty()
    }

    fun setListener(listener: SongListPage.SongListener) {
        this.listener = listener
    }

    /**
     * Searches allTracks, so both top-result and regular tracks count as shown.
     */
    override fun isTrackShown(trackId: String): Boolean {
        return allTracks.any { it.trackId == trackId }
    }

    /**
     * Only the id is stored, and every row is redrawn so the old and new playing rows both update
     * their colour.
     */
    override fun showPlaying(playingTrackId: String) {
        this.playingTrackId = playingTrackId
        notifyDataSetChanged()
    }

    /**
     * The stopped id is not checked; any stop clears the highlight.
     */
    override fun showStopped(stoppedTrackId: String) {
        this.playingTrackId = null
        notifyDataSetChanged()
    }

    /**
     * Clears the highlight the same way as showStopped.
     */
    override fun refreshPlayState() {
        this.playingTrackId = null
        notifyDataSetChanged()
    }

    override fun hasPlayingTrack(): Boolean {
        return playingTrackId != null
    }

    fun release() {
    }
}
