/*
 * Backs a RecyclerView that lists a feed channel's tracks and highlights the track that is
 * currently playing. updateTrackList builds the row list. A non-empty list gives a sticky play-all
 * row, the tracks and a footer; a null or empty list gives an empty-state row and a footer, and
 * listState records loaded, empty or error. getItemViewType picks the row kind from these marker
 * items, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it and routes
 * clicks to RecommendListActionListener. The PlaybackStateTarget callbacks change playingTrackId
 * and redraw, so the matching row's text changes color.
 */
package com.aldenor.android.bach.feed.adapter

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
import com.aldenor.android.bach.device.DeviceDownloadPermission
import com.aldenor.android.common.widget.BaseTrackAdapter
import com.aldenor.android.db.ChannelEntity
import com.aldenor.android.db.Track
import com.brandongogetap.stickyheaders.exposed.StickyHeader

/**
 * actionListener receives every row click; the adapter hands itself to PlaybackStateDispatcher as
 * its PlaybackStateTarget.
 */
class RecommendListAdapter(context: Context, val actionListener: RecommendListActionListener) : BaseTrackAdapter<Any, RecyclerView.ViewHolder>(), PlaybackStateTarget {
    private val context: Context
    private val layoutInflater: LayoutInflater
    /**
     * Set on the first header bind that has a channel and never cleared in this class, so the
     * header text is written once.
     */
    private var hasBoundChannel = false
    private var feedChannel: ChannelEntity? = null
    /**
     * An empty string means no track is playing; hasPlayingTrack and refreshPlayState both rely on
     * this.
     */
    private var playingTrackId = ""
    private val playStateHelper = PlaybackStateDispatcher(this)
    /**
     * footerItem and emptyItem are marker rows, which getItemViewType recognises by comparing
     * items with == against these two instances.
     */
    private val footerItem = Track()
    private val emptyItem = Track()
    /**
     * Holds the most recently inflated play-all row for getHeaderView; it is null until such a row
     * has been created.
     */
    private var headerView: View? = null
    /**
     * Assigned when the empty-state row is created; until then refreshCollectionState does
     * nothing.
     */
    private var collectionHolder: EmptyStateView? = null

    /**
     * Starts at 9, the value of LOADED; updateTrackList moves it between LOADED, COLLECTION_EMPTY
     * and COLLECTION_ERROR.
     */
    private var listState: Int = 9

    init {
        this.context = context
        this.layoutInflater = LayoutInflater.from(context)
    }

    fun getHeaderView(): View? {
        return this.headerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            // The header is filled only after a channel has been set, and only on its first such
            // bind. A null or empty description makes the subtitle INVISIBLE, so it keeps its
            // layout space.
            if (feedChannel != null && !hasBoundChannel) {
                hasBoundChannel = true
                holder.getTitleView().setText(feedChannel!!.channelName)
                if (feedChannel?.desc.isNullOrEmpty()) {
                    holder.getSubTitleView().setVisibility(View.INVISIBLE)
                } else {
                    holder.getSubTitleView().setVisibility(View.VISIBLE)
                    holder.getSubTitleView().setText(feedChannel?.desc)
                }
            }
        } else if (holder is SongViewHolder) {
            val track = getItem(position) as Track
            // A track with no title is drawn at 30% opacity on all four views, otherwise at full
            // opacity; both branches set alpha because holders are recycled.
            if (track.title.isNullOrEmpty()) {
                holder.getIndexView().setAlpha(0.3f)
                holder.getNameView().setAlpha(0.3f)
                holder.getPeopleView().setAlpha(0.3f)
                holder.getMoreView().setAlpha(0.3f)
            } else {
                holder.getIndexView().setAlpha(1f)
                holder.getNameView().setAlpha(1f)
                holder.getPeopleView().setAlpha(1f)
                holder.getMoreView().setAlpha(1f)
            }
            // The track's hidden flag controls whether the explicit marker is shown.
            holder.getExplicitView().setVisibility(if (track.hidden) View.VISIBLE else View.GONE)

            // This Track tag is overwritten two lines below by position - 1, so the more button's
            // listener reads an Int.
            holder.getMoreView().setTag(track)
            // Rows are laid out as play-all row, tracks, footer. A track at position 3 therefore
            // shows the index "3" and is tagged 2, its index in the list passed to
            // updateTrackList.
            holder.getIndexView().setText(position.toString())
            holder.getNameView().setText(track.name)
            holder.getPeopleView().setText(track.getAllArtistName())
            holder.itemView.setTag(position - 1)
            holder.getMoreView().setTag(position - 1)
            // These listeners replace the ones set in SongViewHolder's constructor, and each reads
            // the position from the view's tag at click time.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    actionListener.onSongClick(v.getTag() as Int)
                }
            })
            holder.getMoreView().setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    actionListener.onSongMoreClick(v.getTag() as Int)
                }
            })
            holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    actionListener.onSongMoreClick(v.getTag() as Int)
                    // Returning true consumes the long press, so the normal click does not fire.
                    return true
                }
            })
            // Only the index and name views are recolored; the artist names keep their color.
            highlightTextViews(track.trackId, holder.getIndexView(), holder.getNameView())
        } else if (holder is PlayAllViewHolder) {
            // The row list holds the play-all row and the footer besides the tracks, so with 5
            // tracks itemCount is 7 and the label reads " (5)".
            holder.getPlayAllCountView().setText(" (" + (itemCount - 2).toString() + ")")
            // Replaces the holder's own listener on the download icon, so after binding it reports
            // onCollectionClick instead of onManagerClick.
            holder.getDownloadView().setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    actionListener.onCollectionClick()
                }
            })
            holder.getManagerView().setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    actionListener.onManagerClick()
                }
            })
            // The download icon is dimmed to 60% when isNetworkAllowed() returns false, but it
            // still receives clicks.
            if (DeviceDownloadPermission.NetworkStatus.isNetworkAllowed()) {
                holder.getDownloadView().setAlpha(1f)
            } else {
                holder.getDownloadView().setAlpha(0.6f)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            // The empty-state view is created here and immediately given the current listState,
            // because updateTrackList may have set the state before this holder existed.
            COLLECTION_NO_ITEM -> {
                val emptyView = layoutInflater.inflate(R.layout.collection_no_music, parent, false)
                val listener = object : EmptyStateView.Listener {

                    override fun onRetry() {
                    }

                    override fun onAddSong() {
                    }
                }
                collectionHolder = EmptyStateView(emptyView, listener)
                refreshCollectionState()
                return EmptyViewHolder(emptyView)
            }
            TYPE_HEADER -> {
                val headerView = layoutInflater.inflate(R.layout.feed_recommend_chart_list_header, parent, false)
                return HeaderViewHolder(headerView)
            }
            TYPE_DEFAULT -> {
                val view = layoutInflater.inflate(R.layout.track_list_item_song, parent, false)
                (view.findViewById<ViewStub>(R.id.divider)!!).inflate()
                return SongViewHolder(view)
            }
            TYPE_PLAY_ALL_HEADER -> {
                // Stored in the headerView field rather than a local, so getHeaderView can return
                // it.
                this.headerView = layoutInflater.inflate(R.layout.common_playall_and_download, parent, false)

                return PlayAllViewHolder(headerView!!)
            }
            else -> {
                // Every other view type, including TYPE_FOOTER, becomes a footer row.
                val view = layoutInflater.inflate(R.layout.common_list_footer, parent, false)
                return FooterViewHolder(view)
            }
        }
    }

    fun refreshCollectionState() {
        collectionHolder?.setState(listState)
    }

    /**
     * The checks run in order: footer marker, empty marker, then FloatingItem. Any other item is a
     * track row of type TYPE_DEFAULT.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return if (item == footerItem) {
            TYPE_FOOTER
        } else if (item == emptyItem) {
            COLLECTION_NO_ITEM
        } else if (item is FloatingItem) {
            TYPE_PLAY_ALL_HEADER
        } else {
            TYPE_DEFAULT
        }
    }

    /**
     * The header shows the new channel only if it has not bound one before; see hasBoundChannel.
     */
    fun setFeedChannel(feedChannel: ChannelEntity) {
        this.feedChannel = feedChannel
        notifyDataSetChanged()
    }

    /**
     * Every result ends with footerItem. A null list sets listState to COLLECTION_ERROR and an
     * empty list sets COLLECTION_EMPTY; both show emptyItem instead of tracks.
     */
    fun updateTrackList(trackList: ArrayList<Track>?) {
        val list = ArrayList<Any>()
        if (trackList == null) {
            // add empty view
            list.add(emptyItem)
            // An existing empty view is refreshed at once only when the state flips between
            // COLLECTION_EMPTY and COLLECTION_ERROR. Otherwise the state is only stored, and it is
            // pushed when onCreateViewHolder next builds an empty view.
            if (listState == COLLECTION_EMPTY) {
                listState = COLLECTION_ERROR
                refreshCollectionState()
            } else {
                listState = COLLECTION_ERROR
            }
        } else if (!trackList.isEmpty()) {
            listState = LOADED

            // show play all header
            list.add(FloatingItem())

            list.addAll(trackList)
        } else {
            // add empty view
            list.add(emptyItem)
            if (listState == COLLECTION_ERROR) {
                listState = COLLECTION_EMPTY
                refreshCollectionState()
            } else {
                listState = COLLECTION_EMPTY
            }
        }
        // add footer
        list.add(footerItem)
        setItems(list)
    }

    /**
     * Every row is cast to Track. This holds for the rows updateTrackList builds, because the
     * markers and FloatingItem are all Tracks. An empty trackId never matches.
     */
    override fun isTrackShown(trackId: String): Boolean {
        for (item: Any in getDataList()) {
            val track = item as Track
            if (trackId.length > 0 && trackId == track.trackId) {
                return true
            }
        }
        return false
    }

    override fun showPlaying(trackId: String) {
        // Redraws only when the playing id actually changes, so repeated reports for the same
        // track cause no rebind.
        if (playingTrackId != trackId) {
            playingTrackId = trackId
            notifyDataSetChanged()
        }
    }

    /**
     * Colors are looked up on each call. The playing track gets color_set_c1 and any other gets
     * color_set_c2, so a recycled row drops an earlier highlight.
     */
    fun highlightTextViews(trackId: String, vararg textViews: TextView) {
        val colorC1 = context.getResources().getColor(R.color.color_set_c1)
        val colorC2 = context.getResources().getColor(R.color.color_set_c2)
        if (trackId == playingTrackId && textViews.isNotEmpty()) {
            for (textView in textViews) {
                textView.setTextColor(colorC1)
            }
        } else {
            for (textView in textViews) {
                textView.setTextColor(colorC2)
            }
        }
    }

    /**
     * Stops reported for a track other than the current one are ignored.
     */
    override fun showStopped(stoppedTrackId: String) {
        if (playingTrackId == stoppedTrackId) {
            refreshPlayState()
        }
    }

    /**
     * Clearing the id and redrawing returns every row to the non-playing color.
     */
    override fun refreshPlayState() {
        playingTrackId = ""
        notifyDataSetChanged()
    }

    override fun hasPlayingTrack(): Boolean {
        return playingTrackId.length > 0
    }

    /**
     * resumePlayState and pausePlayState only forward to the PlaybackStateDispatcher that was
     * built with this adapter as its target.
     */
    fun resumePlayState() {
        playStateHelper.attach()
    }

    fun pausePlayState() {
        playStateHelper.subscribe()
    }

    private inner class FooterViewHolder : RecyclerView.ViewHolder {
        internal constructor(itemView: View) : super(itemView)
    }

    private inner class EmptyViewHolder : RecyclerView.ViewHolder {
        internal constructor(itemView: View) : super(itemView)
    }

    /**
     * Marker for the play-all row: it is a Track so the Track casts on list items succeed, and it
     * is a StickyHeader for the sticky-headers library.
     */
    private class FloatingItem : Track(), StickyHeader

    interface RecommendListActionListener {
        fun onCollectionClick()

        fun onPlayAllClick()

        fun onManagerClick()

        fun onSongClick(position: Int)

        fun onSongMoreClick(position: Int)
    }

    inner class HeaderViewHolder : RecyclerView.ViewHolder {
        constructor(view: View) : super(view) {
            titleView = view.findViewById<TextView>(com.aldenor.android.chopin.R.id.tvTitle)!!
            subTitleView = view.findViewById<TextView>(com.aldenor.android.chopin.R.id.tvSubTitle)!!
        }

        fun getTitleView(): TextView {
            return titleView
        }

        fun getSubTitleView(): TextView {
            return subTitleView
        }

        private val titleView: TextView
        private val subTitleView: TextView
    }

    /**
     * Routes clicks on its five views through one onClick. onBindViewHolder later replaces the
     * download and manager listeners, so this method then handles the play-all icon and count,
     * plus the prefix, whose id matches neither branch.
     */
    private inner class PlayAllViewHolder : RecyclerView.ViewHolder, View.OnClickListener {
        internal constructor(view: View) : super(view) {
            facDownloadView = view.findViewById<ImageView>(com.aldenor.android.chopin.R.id.ivDownload)!!
            facPlayAllCountView = view.findViewById<TextView>(com.aldenor.android.chopin.R.id.tvPlayAllCount)!!
            facPlayAllPrefixView = view.findViewById<TextView>(R.id.tvPlayAllPrefix)!!
            facPlayAllView = view.findViewById<ImageView>(R.id.ivPlayAll)!!
            facManagerView = view.findViewById<ImageView>(com.aldenor.android.chopin.R.id.ivManager)!!
            facDownloadView.setOnClickListener(this)
            facPlayAllCountView.setOnClickListener(this)
            facPlayAllView.setOnClickListener(this)
            facPlayAllPrefixView.setOnClickListener(this)
            facManagerView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            if (v.getId() == R.id.ivPlayAll || v.getId() == com.aldenor.android.chopin.R.id.tvPlayAllCount) {
                actionListener.onPlayAllClick()
            } else if (v.getId() == com.aldenor.android.chopin.R.id.ivDownload || v.getId() == com.aldenor.android.chopin.R.id.ivManager) {
                actionListener.onManagerClick()
            }
        }

        fun getDownloadView(): ImageView {
            return facDownloadView
        }

        fun getPlayAllCountView(): TextView {
            return facPlayAllCountView
        }

        fun getManagerView(): ImageView {
            return facManagerView
        }

        private val facDownloadView: ImageView
        private val facPlayAllCountView: TextView
        private val facPlayAllPrefixView: TextView
        private val facPlayAllView: ImageView
        private val facManagerView: ImageView
    }

    /**
     * Registers itself for row clicks, long clicks and more-button clicks with empty handlers;
     * onBindViewHolder replaces all three with listeners that report the tagged position.
     */
    private inner class SongViewHolder : RecyclerView.ViewHolder, View.OnClickListener, View.OnLongClickListener {
        internal constructor(itemView: View) : super(itemView) {
            facIndexView = itemView.findViewById<TextView>(com.aldenor.android.chopin.R.id.tvSongIndex)!!
            facPeopleView = itemView.findViewById<TextView>(com.aldenor.android.chopin.R.id.tvPeopleName)!!
            facNameView = itemView.findViewById<TextView>(com.aldenor.android.chopin.R.id.tvSongName)!!
            moreView = itemView.findViewById<ImageView>(com.aldenor.android.chopin.R.id.ivMore)!!
            facExplicitView = itemView.findViewById<TextView>(com.aldenor.android.chopin.R.id.tvExplicit)!!

            itemView.setOnLongClickListener(this)
            itemView.setOnClickListener(this)
            moreView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
        }

        override fun onLongClick(v: View?): Boolean {
            return true
        }

        fun getMoreView(): ImageView {
            return moreView
        }

        fun getIndexView(): TextView {
            return facIndexView
        }

        fun getPeopleView(): TextView {
            return facPeopleView
        }

        fun getNameView(): TextView {
            return facNameView
        }

        fun getExplicitView(): TextView {
            return facExplicitView
        }

        private val facNameView: TextView
        private val facIndexView: TextView
        private val facPeopleView: TextView
        private val facExplicitView: TextView
        private val moreView: ImageView
    }

    /**
     * Row view types, where COLLECTION_NO_ITEM is the empty-state row, followed by the list states
     * that refreshCollectionState passes to EmptyStateView.setState.
     */
    companion object {
        private const val COLLECTION_NO_ITEM = -1
        private const val TYPE_HEADER = 0
        private const val TYPE_DEFAULT = 1
        private const val TYPE_PLAY_ALL_HEADER = 2
        private const val TYPE_FOOTER = 3

        // list states handed to the empty view
        private const val LOADED = 9
        private const val COLLECTION_EMPTY = 10
        private const val COLLECTION_ERROR = 11
    }

}
