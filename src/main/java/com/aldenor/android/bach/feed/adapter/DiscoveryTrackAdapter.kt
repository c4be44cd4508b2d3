/*
 * A pager of track cards, each showing a cover and "name · artists". It relies on the base class's
 * view cache and binds through TrackViewHolder. A tap reports a track group click and then opens
 * the track, and impression tracking is attached when the root layout supports it.
 */
package com.aldenor.android.bach.feed.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.feed.action.FeedActionHandler
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.entities.TrackInfo
import com.aldenor.android.entities.UrlInfo
import com.bytedance.article.common.impression.ImpressionLinearLayout

class DiscoveryTrackAdapter(
    context: Context,
    private val artists: ArrayList<TrackInfo>,
    val discoveryActionListener: FeedActionHandler
) : BaseSubListPagerAdapter<TrackInfo>(context) {

    init {
        // Copies the tracks into the base list that instantiateItem binds from.
        updateData(artists)
    }

    override val layoutResId: Int
        get() = R.layout.discovery_list_track_item

    override fun bindItemView(view: View, data: TrackInfo, position: Int) {
        val innerViewHolder = view.tag as? TrackViewHolder ?: TrackViewHolder()
        view.tag = innerViewHolder
        innerViewHolder.bind(view, data, position)
    }

    override fun onPageDestroyed(position: Int) {}

    override fun getPageWidth(position: Int): Float {
        // With each page at 0.417 of the pager width, about 2.4 cards are visible at once (1 /
        // 0.417 ≈ 2.4).
        return 0.417f
    }

    /**
     * Picks the first cover with a non-empty uri: defaultBgPic, then immersionImage, then the
     * album cover. For example, if defaultBgPic is empty and immersionImage is set, it returns
     * immersionImage.
     */
    private fun resolveCoverUrl(info: TrackInfo): UrlInfo {
        if (info.defaultBgPic.uri.isNotEmpty()) {
            return info.defaultBgPic
        } else if (info.immersionImage.uri.isNotEmpty()) {
            return info.immersionImage
        }
        return info.album.urlPic
    }

    inner class TrackViewHolder {
        private lateinit var trackCover: AsyncImageView
        private lateinit var trackNameView: TextView

        fun bind(view: View, trackInfo: TrackInfo, position: Int) {
            trackCover = view.findViewById(com.aldenor.android.chopin.R.id.ivCover)!!
            trackNameView = view.findViewById(com.aldenor.android.chopin.R.id.tvTrackName)!!

            val cUri = resolveCoverUrl(trackInfo)
            trackCover.setUrl(cUri.getImgUrl(trackCover))
            // Artist names are joined with ",". The track name and artists are separated by " · ".
            trackNameView.text = trackInfo.name + " · " + trackInfo.getAllArtistName(",")

            view.setOnClickListener {
                discoveryActionListener.onGroupClick(trackInfo.id, GroupType.Track)
                discoveryActionListener.onTrackClick(trackInfo)
            }

            // Impressions are registered only when the root layout is an ImpressionLinearLayout.
            if (view is ImpressionLinearLayout) {
                discoveryActionListener.onGroupImpressionClick(trackInfo.id, GroupType.Track, view)
            }
        }
    }
}
