/*
 * Handles a tap on an artist row by calling the adapter's action handler twice, in order:
 * onGroupClick with the artist id as GroupType.Artist, then onArtistLongClick.
 */
package com.aldenor.android.bach.feed.adapter

import android.view.View
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.entities.ArtistInfo

internal class ArtistClickListener(private val viewHolder: ArtistViewHolder, private val view: View, private val artistInfo: ArtistInfo)  : View.OnClickListener {
    override fun onClick(v: View) {
        viewHolder.adapter.actionHandler.onGroupClick(artistInfo.id, GroupType.Artist)
        viewHolder.adapter.actionHandler.onArtistLongClick(artistInfo)
    }
}
