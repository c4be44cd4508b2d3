/*
 * Binds one playlist suggestion card with the owner's avatar and name, the title, a formatted play
 * count, the cover and a featured badge. Clicks on the title or cover report a playlist and owner
 * pair click and then open the playlist. Clicks on the avatar or name report a user click and then
 * open the user. When the root view supports impressions, the card also registers a playlist
 * impression tied to the owner, all under the Discovery scene.
 */
package com.aldenor.android.bach.feed.viewholder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.utils.DisplayFormatter
import com.aldenor.android.bach.feed.action.FeedActionHandler
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Scene
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.entities.PlaylistInfo
import com.bytedance.article.common.impression.ImpressionLinearLayout

class PlaylistSuggestionViewHolder(
    private val parent: ViewGroup,
    private val actionListener: FeedActionHandler) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.discovery_ugc_operator_suggestion_item, parent, false)) {
    /**
     * Views are looked up once at construction, and the !! throws if the inflated layout lacks any
     * of these ids. The cover and title ids come from a different module's R class.
     */
    private val cover: AsyncImageView = itemView.findViewById(com.aldenor.android.chopin.R.id.ivCover)!!
    private val userAvatar: AsyncImageView = itemView.findViewById(R.id.ivUser)!!
    private val title: TextView = itemView.findViewById(com.aldenor.android.chopin.R.id.tvTitle)!!
    private val userName: TextView = itemView.findViewById(R.id.tvUserName)!!
    private val featuredIcon: View = itemView.findViewById(R.id.ivFeatured)!!
    private val playingTotal: TextView = itemView.findViewById(R.id.tvPlayingTotal)!!

    /**
     * A null info changes nothing, so a recycled holder keeps the views and click listeners from
     * its previous bind.
     */
    fun bind(info: PlaylistInfo?) {
        if (info != null) {
            userAvatar.setUrl(info.owner.urlAvatar.getImgUrl(userAvatar))
            userName.text = info.owner.nickname
            title.text = info.title
            playingTotal.text = DisplayFormatter.formatCount(info.stats.countPlayed)
            cover.setUrl(info.urlCover.getImgUrl(cover))
            if (info.isFeatured) {
                featuredIcon.visibility = View.VISIBLE
            } else {
                // GONE, unlike INVISIBLE, frees the badge's space in the layout.
                featuredIcon.visibility = View.GONE
            }
            // Listeners are set anew on each bind, replacing older ones, so each lambda captures
            // the current info. Reporting runs before navigation.
            title.setOnClickListener {
                actionListener.onGroupPairClick(info.id, GroupType.Playlist, info.owner.id, GroupType.User,
                    Scene.Discovery)
                actionListener.onPlaylistClick(info, Scene.Discovery)
            }
            cover.setOnClickListener {
                actionListener.onGroupPairClick(info.id, GroupType.Playlist, info.owner.id, GroupType.User,
                    Scene.Discovery)
                actionListener.onPlaylistClick(info, Scene.Discovery)
            }
            userAvatar.setOnClickListener {
                actionListener.onGroupClick(info.owner.id, GroupType.User)
                actionListener.onUserClick(info.owner)
            }
            userName.setOnClickListener {
                actionListener.onGroupClick(info.owner.id, GroupType.User)
                actionListener.onUserClick(info.owner)
            }

            // The impression is registered only when the inflated root is an
            // ImpressionLinearLayout; any other root skips impression reporting.
            if (itemView is ImpressionLinearLayout) {

                actionListener.onGroupImpressionSceneClick(info.id, GroupType.Playlist, itemView as com.bytedance.article.common.impression.ImpressionHost, info.owner.id, GroupType.User,
                    Scene.Discovery)
            }
        }
    }
}
