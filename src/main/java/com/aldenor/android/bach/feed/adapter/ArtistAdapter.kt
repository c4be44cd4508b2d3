/*
 * Supplies the artist-card layout and binding to the shared sub-list pager adapter, keeping one
 * ArtistViewHolder per page view in the view's tag.
 */
package com.aldenor.android.bach.feed.adapter

import android.content.Context
import android.view.View
import com.aldenor.android.bach.R
import com.aldenor.android.bach.feed.action.FeedActionHandler
import com.aldenor.android.entities.ArtistInfo

/**
 * Pager of artist cards in the discovery feed; a tap opens the artist, the follow button toggles
 * the follow through the action handler.
 */
class ArtistAdapter(context: Context, val actionHandler: FeedActionHandler) : BaseSubListPagerAdapter<ArtistInfo>(context) {

    override val layoutResId: Int
        get() = R.layout.discovery_list_artist_item

    override fun bindItemView(view: View, data: ArtistInfo, position: Int) {
        // The holder is cached in the tag, so a reused view keeps its looked-up views; a new view,
        // or one tagged with something else, gets a fresh holder.
        val holder = view.tag as? ArtistViewHolder ?: ArtistViewHolder(this, view)
        view.tag = holder
        holder.bind(data)
    }

    /**
     * Nothing is released when a page goes away.
     */
    override fun onPageDestroyed(position: Int) {}

    /**
     * About two and a half artist cards show at once.
     */
    override fun getPageWidth(position: Int): Float {
        return 0.417f
    }
}
