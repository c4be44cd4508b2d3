/*
 * Drives the artist page's RecyclerView from a flat list of info blocks. Each block class maps to
 * an ArtistBlockType ordinal, and that ordinal maps to a view holder. setActionAdapter must be
 * called before the first holder is created, since holders take their listeners from that
 * delegate. The adapter is also the PlaybackStateTarget of its own dispatcher. It remembers the
 * playing track id and asks for the affected rows to be rebound, and during bind each track row
 * colors its text by comparing its id with that one.
 */
package com.aldenor.android.bach.artist.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.artist.ArtistActionDelegate
import com.aldenor.android.bach.artist.ArtistBlockType
import com.aldenor.android.bach.artist.viewholder.ArtistAlbumInfoViewHolder
import com.aldenor.android.bach.artist.viewholder.ArtistHeaderViewHolder
import com.aldenor.android.bach.artist.viewholder.LatestAlbumViewHolder
import com.aldenor.android.bach.artist.viewholder.LongTitleViewHolder
import com.aldenor.android.bach.artist.viewholder.TitleViewHolder
import com.aldenor.android.bach.artist.viewholder.TrackViewHolder
import com.aldenor.android.bach.common.utils.AnimationHelper
import com.aldenor.android.bach.common.utils.PlaybackStateDispatcher
import com.aldenor.android.bach.common.utils.PlaybackStateTarget
import com.aldenor.android.bach.feed.action.FeedActionHandler
import com.aldenor.android.bach.feed.viewholder.ArtistListViewHolder
import com.aldenor.android.bach.feed.viewholder.CollectionItemViewHolder
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.entities.artist.AlbumBlockInfo
import com.aldenor.android.entities.artist.HeaderBlockInfo
import com.aldenor.android.entities.artist.LongTitleBlockInfo
import com.aldenor.android.entities.artist.RecentAlbumBlockInfo
import com.aldenor.android.entities.artist.RecommendArtistBlockInfo
import com.aldenor.android.entities.artist.TitleBlockInfo
import com.aldenor.android.entities.artist.TrackBlockInfo

class ArtistBlockAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), PlaybackStateTarget {
    private var listener: ArtistActionListener? = null
    private var coverView: ImageView? = null
    private var actionAdapter: ArtistActionDelegate? = null
    /**
     * Blocks in display order; an adapter position is an index into this list.
     */
    private val dataBlocks = ArrayList<BaseInfo>()
    private var playHelper = PlaybackStateDispatcher(this)
    /**
     * Empty means no track is playing; hasPlayingTrack and highlightTrack both read it.
     */
    private var playingTrackId = ""

    fun setActionAdapter(actionAdap: ArtistActionDelegate) {
        this.actionAdapter = actionAdap
    }

    /**
     * ARTISTS and ALBUM holders cast the delegate to FeedActionHandler, so it must implement that
     * type. SHORT_TITLE, EMPTY and any other ordinal get a TitleViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder = when (viewType) {
            ArtistBlockType.HEADER.ordinal -> ArtistHeaderViewHolder(parent, actionAdapter!!.actionListener)
            ArtistBlockType.TRACK.ordinal -> TrackViewHolder(parent, actionAdapter!!.actionListener)
            ArtistBlockType.ARTISTS.ordinal -> ArtistListViewHolder(parent, actionAdapter!! as FeedActionHandler)
            ArtistBlockType.LATEST_ALBUM.ordinal -> LatestAlbumViewHolder(parent, actionAdapter!!.actionListener)
            ArtistBlockType.ALBUM.ordinal -> ArtistAlbumInfoViewHolder(parent, actionAdapter!! as FeedActionHandler)
            ArtistBlockType.LONG_TITLE.ordinal -> LongTitleViewHolder(parent, actionAdapter!!.actionListener)
            else -> TitleViewHolder(parent)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return dataBlocks.count()
    }

    fun getItemAt(index: Int): BaseInfo? {
        // Bounds-checked lookup that returns null for a negative or too large index instead of
        // throwing.
        return if (index in 0 until dataBlocks.size) {
            dataBlocks[index]
        } else null
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Tags are set on every bind because a holder's itemView can be reused at other positions.
        applySpacingTags(holder)

        // Each branch casts the block to the class that getItemViewType matched for this holder
        // type.
        if (holder is ArtistHeaderViewHolder) {
            holder.bind((dataBlocks[position] as HeaderBlockInfo).artist)
        } else if (holder is TrackViewHolder) {
            val item = dataBlocks[position] as TrackBlockInfo
            item?.let {
                // A new callback per bind lets the row hand back its index and name views, so they
                // are colored against the current playing id.
                holder.bind(it.track, it.index, object : TrackViewHolder.OnTrackSelectedListener {
                    override fun onTrackSelected(trackId: String, indexView: TextView, songNameView: TextView) {
                        highlightTrack(trackId, indexView, songNameView)
                    }
                })
            }
        } else if (holder is ArtistListViewHolder) {
            holder.setItems((dataBlocks[position] as RecommendArtistBlockInfo).recommendArtist)
        } else if (holder is LatestAlbumViewHolder) {
            holder.bind((dataBlocks[position] as RecentAlbumBlockInfo).album)
        } else if (holder is CollectionItemViewHolder) {
            // Binds only when the block is an AlbumBlockInfo; otherwise the view keeps its earlier
            // content.
            if (dataBlocks[position] is AlbumBlockInfo) {
                holder.bind((dataBlocks[position] as AlbumBlockInfo).album.toAlbumInfo())
            }
        } else if (holder is LongTitleViewHolder) {
            val longTitleBlockInfo = dataBlocks[position] as LongTitleBlockInfo
            holder.bind(longTitleBlockInfo, longTitleBlockInfo.artistId)
        } else if (holder is TitleViewHolder) {
            holder.bind(dataBlocks[position] as TitleBlockInfo)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Out-of-range positions report EMPTY, which onCreateViewHolder turns into a
        // TitleViewHolder.
        if (position !in 0 until dataBlocks.size) {
            return ArtistBlockType.EMPTY.ordinal
        }
        val item = dataBlocks[position]
        // Checks run in order and the first match wins, so LongTitleBlockInfo is tested before
        // TitleBlockInfo.
        return when (item) {
            is HeaderBlockInfo -> ArtistBlockType.HEADER.ordinal
            is LongTitleBlockInfo -> ArtistBlockType.LONG_TITLE.ordinal
            is TitleBlockInfo -> ArtistBlockType.SHORT_TITLE.ordinal
            is TrackBlockInfo -> ArtistBlockType.TRACK.ordinal
            is AlbumBlockInfo -> ArtistBlockType.ALBUM.ordinal
            is RecentAlbumBlockInfo -> ArtistBlockType.LATEST_ALBUM.ordinal
            is RecommendArtistBlockInfo -> ArtistBlockType.ARTISTS.ordinal
            else -> ArtistBlockType.TRACK.ordinal
        }
    }

    /**
     * Copies the blocks into the adapter's own list, then rebinds every row.
     */
    fun setDataBlocks(dataBlocks: ArrayList<BaseInfo>) {
        this.dataBlocks.clear()
        this.dataBlocks.addAll(dataBlocks)
        notifyDataSetChanged()
    }

    /**
     * Should remove margin for those components.
     * Change this when view holder has been changed.
     */
    private fun applySpacingTags(holder: RecyclerView.ViewHolder) {
        // Header, latest album, recommended artists and track rows get "false" for both side-space
        // tags. Title, long title and album rows get "true".
        if (holder is ArtistHeaderViewHolder ||
                holder is LatestAlbumViewHolder ||
                holder is ArtistListViewHolder ||
                holder is TrackViewHolder) {
            holder.itemView.setTag(R.id.artist_item_left_space, "false")
            holder.itemView.setTag(R.id.artist_item_right_space, "false")
        } else {
            holder.itemView.setTag(R.id.artist_item_left_space, "true")
            holder.itemView.setTag(R.id.artist_item_right_space, "true")
        }
    }

    fun setListener(listener: ArtistActionListener) {
        this.listener = listener
    }

    override fun isTrackShown(trackId: String): Boolean {
        // True when any track block carries this id.
        return dataBlocks.any {
            it is TrackBlockInfo && trackId == it.track.trackId
        }
    }

    override fun showPlaying(trackId: String) {
        // Ignores an empty id and a repeat of the track already marked as playing.
        if (trackId.isNotEmpty() && (playingTrackId != trackId || playingTrackId.isEmpty())) {
            // The previous row is found before playingTrackId is replaced, so its rebind no longer
            // matches and restores the normal color. For example, if track A at position 3 is
            // playing and B at 5 starts, rows 3 and 5 are both rebound.
            val previousIndex = dataBlocks.indexOfFirst {
                it is TrackBlockInfo && it.track.trackId == playingTrackId
            }
            playingTrackId = trackId
            if (previousIndex >= 0) {
                notifyItemChanged(previousIndex)
            }
            val playingItem = dataBlocks.firstOrNull {
                it is TrackBlockInfo && it.track.trackId == trackId
            }
            val index = dataBlocks.indexOf(playingItem)
            if (index > 0) {
                notifyItemChanged(index)
            }
        }
    }

    fun highlightTrack(trackId: String, vararg textViews: TextView) {
        // c1 marks the playing track and c2 every other track.
        val selectedColor = context.resources.getColor(R.color.color_set_c1)
        val normalColor = context.resources.getColor(R.color.color_set_c2)
        val shouldHighLight = trackId == playingTrackId
        if (shouldHighLight && textViews.isNotEmpty()) {
            for (view in textViews) {
                view.setTextColor(selectedColor)
            }
        } else {
            for (view in textViews) {
                view.setTextColor(normalColor)
            }
        }
    }

    override fun showStopped(stoppedTrackId: String) {
        // Stops for other tracks are ignored; only stopping the highlighted one clears it.
        if (playingTrackId == stoppedTrackId) {
            refreshPlayState()
        }
    }

    override fun refreshPlayState() {
        // Clears the id and rebinds every row, so no track stays highlighted.
        playingTrackId = ""
        notifyDataSetChanged()
    }

    override fun hasPlayingTrack(): Boolean {
        return playingTrackId.isNotEmpty()
    }

    fun resumePlayback() {
        playHelper.attach()
    }

    fun pausePlayback() {
        playHelper.unsubscribe()
    }

    fun stopPlayback() {
        playHelper.subscribe()
    }

    fun loadCover() {
        coverView?.let {
            AnimationHelper.createScaleAnimatorSet(it)
        }
    }
}
