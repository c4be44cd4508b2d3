/*
 * Binds one album or playlist card in the discovery feed: its name, cover, play count, featured
 * badge and recommendation text. bind picks the fields by the runtime type of the info object and
 * wires the click to both a group event and an album or playlist open on the action handler.
 * Impression tracking is registered only when the inflated root is an ImpressionRelativeLayout.
 * Recommendation reasons are joined into an HTML string, with a resource string used when there
 * are none, and the string is rendered through Html.fromHtml.
 */
package com.aldenor.android.bach.feed.viewholder

import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.utils.DisplayFormatter
import com.aldenor.android.bach.feed.action.FeedActionHandler
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Scene
import com.aldenor.android.common.widget.image.SquareAsyncImageView
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.RecommendReason
import com.bytedance.article.common.impression.ImpressionRelativeLayout

open class CollectionItemViewHolder(
        val parent: ViewGroup,
        private val actionListener: FeedActionHandler
) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(
        R.layout.discovery_list_collection_item,
        parent,
        false
)) {

    private val playingTotalText : TextView = itemView.findViewById(R.id.tvPlayingTotal)!!
    private val infoText: TextView = itemView.findViewById(R.id.tvInfo)!!
    private val collectionText : TextView = itemView.findViewById(R.id.tvCollection)!!
    private val coverView : SquareAsyncImageView = itemView.findViewById(R.id.ivCover)!!
    private val featuredView : View = itemView.findViewById(R.id.ivFeatured)!!

    /**
     * Only AlbumInfo and PlaylistInfo update the card, so any other type leaves the previous
     * binding's name, cover and click handler in place. The recommend text is still replaced, with
     * the default reason.
     */
    fun bind(info: BaseInfo?) {
        if (info is AlbumInfo) {
            collectionText.text = info.name
            coverView.setUrl(info.urlPic.getImgUrl(coverView))
            playingTotalText.text = DisplayFormatter.formatCount(info.stats.countPlayed)
            if (info.isFeatured) {
                featuredView.visibility = View.VISIBLE
            } else {
                featuredView.visibility = View.GONE
            }
            itemView.setOnClickListener {
                actionListener.onGroupClick(info.id, GroupType.Album)
                actionListener.onAlbumClick(info, Scene.Discovery)
            }
            // The cast is safe-checked, so a layout whose root is a different view type silently
            // skips impression reporting.
            val layout = itemView as? ImpressionRelativeLayout
            if (layout != null) {
                actionListener.onGroupImpressionClick(
                        info.id,
                        GroupType.Album,
                        layout
                )
            }
        } else if (info is PlaylistInfo) {
            collectionText.text = info.title
            coverView.setUrl(info.urlCover.getImgUrl(coverView))
            playingTotalText.text = DisplayFormatter.formatCount(info.stats.countPlayed)
            if (info.isFeatured) {
                featuredView.visibility = View.VISIBLE
            } else {
                featuredView.visibility = View.GONE
            }
            itemView.setOnClickListener {
                actionListener.onGroupClick(info.id, GroupType.Playlist)
                actionListener.onPlaylistClick(info, Scene.Discovery)
            }
            val layout = itemView as? ImpressionRelativeLayout
            if (layout != null) {
                actionListener.onGroupImpressionClick(
                        info.id,
                        GroupType.Playlist,
                        layout
                )
            }
        }
        setRecommendText(infoText, info)
    }

    /**
     * An empty result covers an empty reason list, reasons whose texts leave the joined string
     * empty, and an unsupported or null info. In each case the default discovery reason is shown.
     */
    private fun buildRecommendReason(info: BaseInfo?): String {
        var reason = if (info is AlbumInfo) {
            info.recommendReason.joinReasons()
        } else if (info is PlaylistInfo) {
            info.recommendReason.joinReasons()
        } else {
            ""
        }
        if (reason.isEmpty()) {
            reason = parent.context.getString(R.string.discovery_default_recommend_reason)
        }
        return reason
    }

    // Plain reasons are kept as text, all others are highlighted with a font tag.
    private fun ArrayList<RecommendReason>.joinReasons(): String {
        // Entries are separated by single spaces. For example, a plain "A" followed by a non-plain
        // "B" gives: A <font color='#FF3069'>B</font>
        val reasonText = StringBuffer()
        this.forEach {
            if (it.itemType == "plain") {
                if (reasonText.isNotEmpty()) {
                    reasonText.append(" ")
                }
                reasonText.append(it.text)
            } else {
                if (reasonText.isNotEmpty()) {
                    reasonText.append(" ")
                }
                reasonText.append("<font color=\'#FF3069\'>${it.text}</font>")
            }
        }
        return reasonText.toString()
    }

    /**
     * The method is open so subclasses can change how the reason reaches the view; here
     * Html.fromHtml turns the font tags into colored text.
     */
    open fun setRecommendText(textView: TextView, info: BaseInfo?) {
        textView.text = Html.fromHtml(buildRecommendReason(info))
    }

}
