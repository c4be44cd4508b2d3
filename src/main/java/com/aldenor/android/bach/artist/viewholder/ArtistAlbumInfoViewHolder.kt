/*
 * Fills a collection item's recommend line with an album's track count and release year. The text
 * comes from the AlbumInfo passed in, and any other BaseInfo type leaves the TextView unchanged.
 */
package com.aldenor.android.bach.artist.viewholder

import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.feed.action.FeedActionHandler
import com.aldenor.android.bach.feed.viewholder.CollectionItemViewHolder
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.entities.AlbumInfo
import java.text.SimpleDateFormat
import java.util.Date

public class ArtistAlbumInfoViewHolder(parent: ViewGroup, actionListener: FeedActionHandler) : CollectionItemViewHolder(parent, actionListener) {
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy")
    private val actionListener2: FeedActionHandler = actionListener

    override fun setRecommendText(textView: TextView, info: BaseInfo?) {
        if (info !is AlbumInfo) {
            return
        }
        // timePublished is in seconds, so it is multiplied by 1000 to get milliseconds, e.g. 1,000
        // becomes 1,000,000. The "yyyy" pattern then keeps only the year in the default time zone.
        val info = info as AlbumInfo?
        val date = dateFormat.format(Date(info!!.timePublished * 1000L))
        val string: String = parent.context.getString(R.string.artist_ablum_info)
        // The string resource supplies the pattern: the track count fills its first placeholder
        // and the year its second.
        val format = String.format(string, info.countTracks, date)
        textView.setText(format)
    }


}
