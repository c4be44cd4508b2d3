/*
 * Shows tracks in a RecyclerView with one extra row at position 0. That row is an empty-state view
 * when there are no tracks, and the play-all header otherwise. Track rows sit at positions 1..n
 * and map to data index position minus one, which the bind, tag and click code all rely on.
 * Subclasses supply the artist line text and extra header binding. As a PlaybackStateTarget the
 * adapter remembers one playing track id and redraws all rows when it changes, highlighting that
 * track's index and title.
 */
package com.aldenor.android.bach.collection

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.collection.empty.EmptyStateView
import com.aldenor.android.bach.common.utils.PlaybackStateDispatcher
import com.aldenor.android.bach.common.utils.PlaybackStateTarget
import com.aldenor.android.common.widget.BaseTrackAdapter
import com.aldenor.android.db.Track
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation

abstract class TrackListAdapter(private val context: Context) :
    BaseTrackAdapter<Track, RecyclerView.ViewHolder>(), PlaybackStateTarget {

    interface Listener {

        fun onTrackClick(track: Track, position: Int)

        fun onEmptyViewClick()

        fun onTrackLongClick(track: Track, position: Int)

        fun onMoreClick(track: Track, index: Int)
    }

    private var listener: Listener? = null

    private var playAllListener: PlayAllHeader.PlayAllListener? = null

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Built with this adapter as its target; it is attached and unsubscribed only through
     * startPlayingIndicator and stopPlayingIndicator.
     */
    private val playHelper = PlaybackStateDispatcher(this)

    /**
     * Set by setTracks and displayed as the play-all header's count.
     */
    private var sourcePosition = 0

    /**
     * Id of the track drawn as playing; empty means none, which is what hasPlayingTrack checks.
     */
    private var playingTrackId = ""

    /**
     * Holds the most recently created empty view, so hideMessage does nothing until position 0 has
     * been created as an empty row.
     */
    var emptyView: EmptyStateView? = null
        private set

    private var headerPosition = -1
    /**
     * State applied to the empty view when it is created.
     */
    fun setHeaderPosition(position: Int) {
        // Only read in onCreateViewHolder, so a change made after the empty view exists is not
        // applied to it.
        headerPosition = position
    }

    override fun getItemCount(): Int {
        // One more than the data size: three tracks give four rows, and no tracks give the single
        // empty-view row.
        return super.getItemCount() + 1
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> when {
                super.getItemCount() == 0 -> ITEM_VIEW_TYPE_EMPTY
                else -> ITEM_VIEW_TYPE_PLAY_ALL
            }
            else -> ITEM_VIEW_TYPE_TRACK
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_VIEW_TYPE_EMPTY -> {
                val emptyView = inflater.inflate(R.layout.collection_no_music, parent, false)
                this.emptyView = EmptyStateView(emptyView, object : EmptyStateView.Listener {
                    override fun onAddSong() {
                        this@TrackListAdapter.listener?.onEmptyViewClick()
                    }

                    override fun onRetry() {}
                })
                // Sets the initial state from headerPosition, which is -1 unless setHeaderPosition
                // was called first.
                emptyView.apply { this@TrackListAdapter.emptyView?.setState(headerPosition) };

                EmptyViewHolder(emptyView)
            }
            ITEM_VIEW_TYPE_PLAY_ALL -> {
                val playAllView =
                        inflater.inflate(R.layout.common_playall_and_download, parent, false)
                PlayAllViewHolder(playAllView)
            }
            ITEM_VIEW_TYPE_TRACK -> {
                val trackView = inflater.inflate(R.layout.track_list_item_song, parent, false)
                // The divider is a ViewStub that is inflated once per new row view; the cast
                // throws if the layout's divider is not a ViewStub.
                val divider = trackView.findViewById<View>(R.id.divider)!! as ViewStub
                divider.inflate()
                TrackViewHolder(trackView)
            }
            else -> {
                val footer = inflater.inflate(R.layout.common_list_footer, parent, false)
                FooterViewHolder(footer)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
        if (holder is TrackViewHolder) {
            // Adapter position 1 is data index 0; a null item returns early and leaves the
            // holder's old content in place.
            val track = getItem(index - 1) ?: return
            holder.bindTrack(track, index)
        } else if (holder is PlayAllViewHolder) {
            holder.playAllHeader.apply {
                // The header receives the whole list for its callbacks but displays sourcePosition
                // as its count.
                setTracks(getDataList(), sourcePosition)
                // The header is given a listener only if setPlayAllListener was called beforehand.
                playAllListener?.apply { setListener(this) }
                updateDownloadAlpha()
                bindPlayAllHeader(this)
            }
        }
    }

    override fun isTrackShown(trackId: String): Boolean {
        for (track in getDataList()) {
            // An empty id never matches, so isTrackShown("") is false even when tracks exist.
            if (trackId.isNotEmpty() && trackId == track.trackId) {
                return true
            }
        }
        return false
    }

    override fun showPlaying(trackId: String) {
        // Skipping an unchanged id avoids a redraw, since notifyDataSetChanged rebinds every row.
        if (playingTrackId == trackId) {
            return
        }
        playingTrackId = trackId
        notifyDataSetChanged()
    }

    open fun highlightTitle(trackId: String, vararg textViews: TextView) {
        val componentColor = context.resources.getColor(R.color.color_set_c1)
        val normalColor = context.resources.getColor(R.color.color_set_c2)
        val play = trackId == playingTrackId
        // When no text views are passed, neither loop runs and nothing changes.
        if (play && textViews.isNotEmpty()) {
            for (textView in textViews) {
                textView.setTextColor(componentColor)
            }
        } else {
            for (textView in textViews) {
                textView.setTextColor(normalColor)
            }
        }
    }

    override fun showStopped(stoppedTrackId: String) {
        // Stops reported for other tracks are ignored, so the current highlight stays.
        if (playingTrackId == stoppedTrackId) {
            refreshPlayState()
        }
    }

    override fun refreshPlayState() {
        playingTrackId = ""
        notifyDataSetChanged()
    }

    override fun hasPlayingTrack(): Boolean {
        return playingTrackId.isNotEmpty()
    }

    private inner class PlayAllViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val playAllHeader: PlayAllHeader = PlayAllHeader(view)
    }

    private inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private inner class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private inner class TrackViewHolder (view: View) : RecyclerView.ViewHolder(view),
            View.OnClickListener, View.OnLongClickListener {

        private val indexView: TextView = view.findViewById(com.aldenor.android.chopin.R.id.tvSongIndex)!!

        private val nameView: TextView = view.findViewById(com.aldenor.android.chopin.R.id.tvSongName)!!

        private val artistView: TextView = view.findViewById(com.aldenor.android.chopin.R.id.tvPeopleName)!!

        private val moreView: ImageView = view.findViewById(com.aldenor.android.chopin.R.id.ivMore)!!

        private val explicitView: TextView = view.findViewById(com.aldenor.android.chopin.R.id.tvExplicit)!!

        init {
            view.setOnLongClickListener(this)
            view.setOnClickListener(this)
            moreView.setOnClickListener(this)
        }

        override fun onLongClick(v: View?): Boolean {
            // The tag is the adapter position set in bindTrack; the long-click listener receives
            // that position, while onClick passes the zero-based data index.
            val position = v?.tag as Int
            val track = getItem(position - 1)
            if (track != null) {
                listener?.onTrackLongClick(track, position)
            }
            // Returning true consumes the long press, so no click follows it.
            return true
        }

        override fun onClick(v: View) {
            ClickInstrumentation.onClick(v)
            // Converts the tagged adapter position to a data index, so row 3 becomes index 2, and
            // both callbacks receive that index.
            val index = v.tag as Int - 1
            val track = getItem(index)
            when (v.id) {
                com.aldenor.android.chopin.R.id.ivMore -> if (track != null) {
                    listener?.onMoreClick(track, index)
                }
                else -> if (track != null) {
                    listener?.onTrackClick(track, index)
                }
            }
        }


        fun bindTrack(trackInfo: Track, index: Int) {
            // Tracks without a title are drawn at 0.3 alpha; both branches set every alpha because
            // recycled views keep their old values.
            if (!trackInfo.hasTitle()) {
                indexView.alpha = 0.3f
                nameView.alpha = 0.3f
                artistView.alpha = 0.3f
                moreView.alpha = 0.3f
            } else {
                indexView.alpha = 1f
                nameView.alpha = 1f
                artistView.alpha = 1f
                moreView.alpha = 1f
            }
            // Both tags hold the adapter position for the click handlers, and the index text shows
            // the same 1-based number.
            itemView.tag = index
            moreView.tag = index
            indexView.text = index.toString()
            nameView.text = trackInfo.name
            explicitView.visibility = if (trackInfo.hidden) View.VISIBLE else View.GONE
            bindItemText(artistView, trackInfo)
            highlightTitle(trackInfo.trackId, indexView, nameView)
        }
    }

    fun startPlayingIndicator() {
        playHelper.attach()
    }

    fun stopPlayingIndicator() {
        playHelper.unsubscribe()
    }


    abstract fun bindItemText(textView: TextView, track: Track)


    /**
     * The stored sourcePosition is shown as the play-all header's count the next time the header
     * is bound.
     */
    fun setTracks(tracks: List<Track>, sourcePosition: Int) {
        setItems(tracks)
        this.sourcePosition = sourcePosition
    }

    abstract fun bindPlayAllHeader(header: PlayAllHeader)


    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setPlayAllListener(listener: PlayAllHeader.PlayAllListener) {
        playAllListener = listener
    }

    fun hideMessage(loading: Boolean?, fromFallback: Boolean = false) {
        // Empty view state codes: 12 loaded, 8 fallback error, 13 other error
        loading?.let {
            if (loading) {
                emptyView?.setState(12)
            } else {
                emptyView?.let {
                    if(fromFallback) it.setState(8)
                    else {
                        it.setState(13)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Position 0 uses EMPTY or PLAY_ALL, and every other position uses TRACK.
         */
        private const val ITEM_VIEW_TYPE_EMPTY = -1
        private const val ITEM_VIEW_TYPE_TRACK = 1
        private const val ITEM_VIEW_TYPE_PLAY_ALL = 3
    }
}
