/*
 * Feeds a RecyclerView with BaseInfo items, each shown as either a channel header row or a
 * playlist row. getItemViewType picks HEADER for FeedChannelBlockInfo items and PLAYLIST for all
 * others, and onCreateViewHolder and onBindViewHolder branch on that choice. The adapter also acts
 * as the FeedTopListAdapter.ActionListener handed to header holders, turning their channel clicks,
 * title lookups and scene-state requests into calls on the FeedItemActionHandler, with null or
 * empty results when none is set.
 */
package com.aldenor.android.bach.feed.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.aldenor.android.bach.common.datalog.ImpressionLogManager
import com.aldenor.android.bach.feed.FeedItemType
import com.aldenor.android.bach.feed.action.FeedItemActionHandler
import com.aldenor.android.bach.feed.blocks.FeedChannelBlockInfo
import com.aldenor.android.bach.feed.viewholder.FeedChannelHeaderViewHolder
import com.aldenor.android.bach.feed.viewholder.FeedItemViewHolder
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.common.widget.BaseTrackAdapter
import com.aldenor.android.db.ChannelEntity

open class FeedAdapter(private val context: Context) :
    BaseTrackAdapter<BaseInfo, RecyclerView.ViewHolder>(), FeedTopListAdapter.ActionListener {

    private var listener: FeedItemActionHandler? = null

    init {
        // Stable ids are the item positions (see getItemId), so an item's id changes whenever
        // items before it are inserted or removed.
        setHasStableIds(true)
        ImpressionLogManager.bindAdapter(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == FeedItemType.HEADER.ordinal)
            // Holders receive the listener held when they are created, so a listener set later
            // only reaches holders created after that call.
            FeedChannelHeaderViewHolder(parent, listener, this)
        else
            FeedItemViewHolder(parent, true, listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is FeedChannelHeaderViewHolder -> {
                val data = getItem(position)
                holder.bind(data)
            }
            is FeedItemViewHolder -> {
                val data = getItem(position)
                holder.bind(position, data)
            }
        }
    }

    /**
     * Position 0 maps to id 0, position 1 to id 1, and so on, independent of item content.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)

        return if (item is FeedChannelBlockInfo) {
            FeedItemType.HEADER.ordinal
        } else {
            FeedItemType.PLAYLIST.ordinal
        }
    }

    fun setListener(listener: FeedItemActionHandler) {
        this.listener = listener
    }

    override fun onChannelClicked(channel: ChannelEntity, position: Int) {
        listener?.onFeedChannelPosition(channel, position)
    }

    /**
     * Returns an empty string when no listener is set, which makes FeedTopListAdapter skip its
     * impression logging for that channel.
     */
    override fun getTargetName(targetId: String): String {
        return listener?.formatTitle(targetId) ?: ""
    }

    override fun getSceneState(): SceneState? {
        return listener?.getSceneState2()
    }
}
