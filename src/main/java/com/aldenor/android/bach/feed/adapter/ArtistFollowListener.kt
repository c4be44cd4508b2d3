/*
 * On click, asks the adapter's action handler whether the artist is followed and passes that
 * Boolean, plus true, to the view holder's updateFollowState.
 */
package com.aldenor.android.bach.feed.adapter

import android.view.View
import com.aldenor.android.entities.ArtistInfo

internal class ArtistFollowListener(private val viewHolder: ArtistViewHolder, private val view: View, private val artistInfo: ArtistInfo):  View.OnClickListener {
    override fun onClick(v: View) {
        viewHolder.updateFollowState(viewHolder.adapter.actionHandler.isArtistFollowed(artistInfo), true)
    }
}
