/*
 * Maps each discovery feed item to a view type and a holder, binds the item's data into that
 * holder, and tracks which holders receive pause and visibility events. getItemViewType picks a
 * FeedItemType ordinal from the item's class or blockType. onCreateViewHolder turns that ordinal
 * into a holder, and onBindViewHolder casts the item back to the class that chose the type.
 * Holders implementing ScrollObserver are kept in a shared set while they are attached or bound,
 * and dispatchPause and dispatchVisibility pass calls to every holder in that set.
 */
package com.aldenor.android.bach.feed.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.bach.feed.FeedItemType
import com.aldenor.android.bach.feed.action.FeedActionHandler
import com.aldenor.android.bach.feed.blocks.ArtistBlockInfo
import com.aldenor.android.bach.feed.blocks.RecommendChannelBlockInfo
import com.aldenor.android.bach.feed.blocks.TopicBlockInfo
import com.aldenor.android.bach.feed.blocks.TrackBlockInfo
import com.aldenor.android.bach.feed.viewholder.ArtistListViewHolder
import com.aldenor.android.bach.feed.viewholder.CollectionItemViewHolder
import com.aldenor.android.bach.feed.viewholder.DiscoveryTrackListViewHolder
import com.aldenor.android.bach.feed.viewholder.DiscoveryTrackViewHolder
import com.aldenor.android.bach.feed.viewholder.FeedItemViewHolder
import com.aldenor.android.bach.feed.viewholder.PlaylistSuggestionViewHolder
import com.aldenor.android.bach.feed.viewholder.SubListViewHolder
import com.aldenor.android.bach.feed.viewholder.TitleBlockViewHolder
import com.aldenor.android.bach.feed.viewholder.TopicViewHolder
import com.aldenor.android.entities.DiscoveryBaseInfo
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.TitleBlockInfo
import com.aldenor.android.enums.DiscoveryBlockType
import com.bytedance.common.utility.f

class DiscoveryFeedAdapter(context: Context, private val discoveryActionListener: FeedActionHandler) : FeedAdapter(context), FeedTopListAdapter.ActionListener {
    /**
     * A set, so a holder added by both attach and bind is held only once.
     */
    private val observers = HashSet<ScrollObserver>()

    /**
     * Reads the ordinal from getItemViewType; FeedItemType.PLAYLIST and any other unlisted ordinal
     * fall to CollectionItemViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            FeedItemType.TOPIC.ordinal -> TopicViewHolder(parent, discoveryActionListener)
            FeedItemType.TITLE.ordinal -> TitleBlockViewHolder(parent)
            FeedItemType.SONG_LIST.ordinal -> DiscoveryTrackViewHolder(parent, discoveryActionListener)
            FeedItemType.ARTIST_LIST.ordinal -> ArtistListViewHolder(parent, discoveryActionListener)
            FeedItemType.UGC_LIST.ordinal -> PlaylistSuggestionViewHolder(parent, discoveryActionListener)
            FeedItemType.GENRE_LIST.ordinal -> SubListViewHolder(parent, discoveryActionListener)
            else -> CollectionItemViewHolder(parent, discoveryActionListener)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Sets the spacing tags for this holder's kind on every bind, before its data is set.
        updateSpacingTags(holder)

        // A holder is registered both before and after binding; either way the set keeps one entry
        // for it.
        val isOservable = holder is DiscoveryFeedAdapter.ScrollObserver
        if (isOservable) {
            addObserver(holder as DiscoveryFeedAdapter.ScrollObserver)
        }

        // Branches are tried top to bottom, and the first matching type wins. Each cast expects
        // the class that getItemViewType tested for this holder's view type, so an item of another
        // class would throw ClassCastException. The playlist branch is the exception: it passes
        // null when the item is not a PlaylistInfo.
        when (holder) {
            is CollectionItemViewHolder -> holder.bind(getItem(position))
            is FeedItemViewHolder -> holder.bind(position, getItem(position))
            is TopicViewHolder -> holder.bindChartSet((getItem(position) as TopicBlockInfo).channels)
            is ArtistListViewHolder -> holder.setItems((getItem(position) as ArtistBlockInfo).artists)
            is DiscoveryTrackViewHolder -> holder.setItems((getItem(position) as TrackBlockInfo).tracks)
            is DiscoveryTrackListViewHolder -> holder.setItems((getItem(position) as TrackBlockInfo).tracks)
            is TitleBlockViewHolder -> holder.bind(getItem(position))
            is PlaylistSuggestionViewHolder -> holder.bind(getItem(position) as? PlaylistInfo)
            is SubListViewHolder -> {
                // A GENRE_LIST holder comes from a DiscoveryBaseInfo with the channel selection
                // blockType; this cast requires that item to also be a RecommendChannelBlockInfo.
                val info = getItem(position) as RecommendChannelBlockInfo
                holder.setCurrentId(info.channelId)
                holder.setItems(info.feedItems)
            }
        }
        if (isOservable) {
            addObserver(holder as DiscoveryFeedAdapter.ScrollObserver)
        }
    }

    /**
     * Class checks come first, so a TopicBlockInfo, TitleBlockInfo, ArtistBlockInfo or
     * TrackBlockInfo never reaches the blockType tests. For example, a DiscoveryBaseInfo whose
     * blockType equals ugc_playlist_selection.name gives UGC_LIST and a
     * PlaylistSuggestionViewHolder, while one with any other unmatched blockType gives PLAYLIST
     * and a CollectionItemViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        val info = getItem(position)
        return when {
            info is TopicBlockInfo -> FeedItemType.TOPIC.ordinal
            info is TitleBlockInfo -> FeedItemType.TITLE.ordinal
            info is ArtistBlockInfo -> FeedItemType.ARTIST_LIST.ordinal
            info is TrackBlockInfo -> FeedItemType.SONG_LIST.ordinal
            // blockType is compared with the enum constant's name, so only an exact,
            // case-sensitive string matches.
            info is DiscoveryBaseInfo
                    && info.blockType == DiscoveryBlockType.ugc_playlist_selection.name -> FeedItemType.UGC_LIST.ordinal

            info is DiscoveryBaseInfo
                    && info.blockType == DiscoveryBlockType.playlist_channel_selection.name -> FeedItemType.GENRE_LIST.ordinal
            else -> FeedItemType.PLAYLIST.ordinal
        }
    }

    // Horizontal list holders get no side spacing; all others do.
    private fun updateSpacingTags(holder: RecyclerView.ViewHolder) {
        if (holder is ArtistListViewHolder ||
                holder is DiscoveryTrackViewHolder ||
                holder is DiscoveryTrackListViewHolder ||
                holder is SubListViewHolder) {
            // The tags are the strings "false" and "true", not Boolean values, so code reading
            // them gets a String.
            holder.itemView.setTag(R.id.discovery_item_left_space, "false")
            holder.itemView.setTag(R.id.discovery_item_right_space, "false")
        } else {
            holder.itemView.setTag(R.id.discovery_item_left_space, "true")
            holder.itemView.setTag(R.id.discovery_item_right_space, "true")
        }
    }

    /**
     * Removing a detached holder stops dispatchPause and dispatchVisibility from reaching views
     * that are no longer in the window.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is DiscoveryFeedAdapter.ScrollObserver) {
            removeObserver(holder)
        }

        // A DiscoveryTrackViewHolder also has its auto-scroll stopped when it leaves the window.
        if (holder is DiscoveryTrackViewHolder) {
            holder.stopAutoScroll()
        }
    }

    /**
     * A holder that comes back into the window without a new bind is registered again here.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is DiscoveryFeedAdapter.ScrollObserver) {
            addObserver(holder)
        }
    }

    /**
     * Calls onPause on each registered holder; with no holders registered it does nothing.
     */
    fun dispatchPause() {
        for (observer in observers) {
            observer.onPause()
        }
    }

    /**
     * Passes the same visibility flag to every registered holder.
     */
    fun dispatchVisibility(visible: Boolean) {
        for (observer in observers) {
            observer.onVisibilityChanged(visible)
        }
    }

    private fun addObserver(observer: ScrollObserver) {
        f.c("ViewScrollingObersver", "addViewScrollingObersver")
        // Adding a holder already in the set leaves the set unchanged.
        observers.add(observer)
    }

    private fun removeObserver(observer: ScrollObserver) {
        f.c("ViewScrollingObersver", "removeViewScrollingObersver")
        // Removing a holder that is not in the set leaves the set unchanged.
        observers.remove(observer)
    }

    /**
     * Implemented by holders that need the events sent by dispatchPause and dispatchVisibility.
     */
    interface ScrollObserver {
        fun onVisibilityChanged(visible: Boolean)
        fun onPause()
    }
}
