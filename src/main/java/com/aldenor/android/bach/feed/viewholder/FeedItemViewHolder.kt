/*
 * Shows one album or playlist card in the feed and reports taps on it. bind stores the item and
 * its position as view tags. It then fills the cover, title, artist line and badges according to
 * the item's type, and logs an impression when the root view supports it. onClick later reads the
 * same tags back from the clicked view, so these tags are the only link between binding and
 * clicking.
 */
package com.aldenor.android.bach.feed.viewholder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.listener.ScaleTouchListener
import com.aldenor.android.bach.common.datalog.ImpressionLogManager
import com.aldenor.android.bach.feed.FeedChannelIconMapper
import com.aldenor.android.bach.feed.action.FeedItemActionHandler
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.PlaylistInfo
import com.bytedance.article.common.impression.ImpressionHost
import com.bytedance.article.common.impression.ImpressionLinearLayout
import com.bytedance.common.utility.DebugLogger

class FeedItemViewHolder(parent: ViewGroup, private val alternateLayout: Boolean, private val listener: FeedItemActionHandler?) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_feed_item, parent, false)), View.OnClickListener {


    private val coverView: AsyncImageView = itemView.findViewById(com.aldenor.android.chopin.R.id.ivCover)!!
    private val singerView: TextView = itemView.findViewById(R.id.tvSinger)!!
    private val titleView: TextView = itemView.findViewById(com.aldenor.android.chopin.R.id.tvCover)!!
    private val featureIconView = itemView.findViewById<View>(com.aldenor.android.chopin.R.id.featureIcon)!!
    private val feedIconView = itemView.findViewById<ImageView>(R.id.ivFeedIcon)!!
    private val iconSize = AppContextHolder.dp2px(20f)
    private val reasonIconProvider: FeedChannelIconMapper = FeedChannelIconMapper(parent.context)

    init {
        // The whole card is clickable, and onClick receives itemView, which is the view that bind
        // tags.
        itemView.setOnClickListener(this)
        itemView.setOnTouchListener(ScaleTouchListener(coverView))
    }

    fun bind(position: Int, info: BaseInfo?) {
        // Tags are set for every info, including types other than album and playlist, but the
        // views below are refreshed only for those two types.
        itemView.setTag(R.id.id0, info)
        itemView.setTag(R.id.id1, position)
        val querySceneState = listener?.getSceneState2() ?: SceneState()
        if (info is AlbumInfo) {
            val widthHeight = info.urlPic.getImgUrl()
            DebugLogger.log("[FeedAdapter]", "name : " + info.name + " url : " + widthHeight)
            coverView.setUrl(widthHeight)
            // Albums use one title line and show all artist names joined by " / "; the playlist
            // branch uses two lines and hides the artist row.
            titleView.setMaxLines(1)
            titleView.setText(info.name)
            singerView.text = info.getAllArtistName(" / ")
            singerView.visibility = View.VISIBLE
            featureIconView.visibility = if (info.isFeatured) View.VISIBLE else View.GONE
            bindFeedIcon(info.feedReason, feedIconView)
            // Impressions are logged only when the inflated root is an ImpressionLinearLayout; the
            // request id comes from listener.formatTitle on the item id, or is empty without a
            // listener.
            if (itemView is ImpressionLinearLayout) {
                val requestId = listener?.formatTitle(info.id) ?: ""
                ImpressionLogManager.logImpression(
                    info.id,
                    GroupType.Album,
                    querySceneState.groupId,
                    querySceneState.groupType,
                    itemView as ImpressionHost,
                    requestId,
                    querySceneState.page,
                    querySceneState.next?.page,
                    querySceneState.pageType,
                    querySceneState.scene
                )
            }
        } else if (info is PlaylistInfo) {
            coverView.setUrl(info.urlCover.getImgUrl())

            val url = info.urlCover.getImgUrl()
            DebugLogger.log("[FeedAdapter]", "name : " + info.title + " url : " + url)
            singerView.text = ""
            singerView.visibility = View.GONE

            titleView.maxLines = 2
            titleView.text = info.title.trim()

            featureIconView.visibility = if (info.isFeatured) View.VISIBLE else View.GONE

            bindFeedIcon(info.feedReason, feedIconView)

            if (itemView is ImpressionLinearLayout) {
                val requestId = listener?.formatTitle(info.id) ?: ""
                ImpressionLogManager.logImpression(
                    info.id,
                    GroupType.Playlist,
                    querySceneState.groupId,
                    querySceneState.groupType,
                    itemView as ImpressionHost,
                    requestId,
                    querySceneState.page,
                    querySceneState.next?.page,
                    querySceneState.pageType,
                    querySceneState.scene
                )
            }
        }
    }

    private fun bindFeedIcon(reason: String, feedIconView: ImageView) {
        // An empty reason uses INVISIBLE rather than GONE, so the icon keeps its space and the
        // card layout does not shift; otherwise the mapper picks a drawable for the reason string.
        if (reason.isEmpty()) {
            feedIconView.visibility = View.INVISIBLE
        } else {
            feedIconView.visibility = View.VISIBLE
            feedIconView.setImageResource(reasonIconProvider.getChannelIcon(reason))
        }
    }

    override fun onClick(v: View) {
        val obj = v.getTag(R.id.id0)
        // A missing or non-Int tag becomes -1.
        val position = v.getTag(R.id.id1) as? Int ?: -1

        // The listener gets one less than the bound position: a card bound at position 3 reports
        // 2, and a missing position reports -2. Other info types trigger no callback.
        when (obj) {
            is AlbumInfo -> listener?.onAlbumPosition(obj, position - 1)
            is PlaylistInfo -> listener?.onPlaylistPosition(obj, position - 1)
        }
    }
}
