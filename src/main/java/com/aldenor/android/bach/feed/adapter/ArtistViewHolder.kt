/*
 * Binds one ArtistInfo to the card's views. bind sets the avatar, the name and the formatted
 * follower count, resets the follow button without animation, and attaches new click listeners
 * that carry this artist. The holder is reused across binds, so each bind replaces the listeners
 * and button state left by the previous artist.
 */
package com.aldenor.android.bach.feed.adapter

import android.view.View
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.utils.DisplayFormatter
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.entities.ArtistInfo
import com.bytedance.article.common.impression.ImpressionHost

/**
 * One artist card of ArtistAdapter: avatar, name, followers and the follow button.
 */
class ArtistViewHolder(val adapter: ArtistAdapter, private val view: View) {
    /**
     * The !! makes a layout that lacks any of these ids fail as soon as the holder is created.
     */
    private val avatar: AsyncImageView = view.findViewById(R.id.ivAvatar)!!
    private val name: TextView = view.findViewById(R.id.tvName)!!
    private val followers: TextView = view.findViewById(R.id.tvFollowers)!!
    private val follow: TextView = view.findViewById(R.id.tvFollow)!!
    private val followAnimation: LottieAnimationView = view.findViewById(R.id.lavFollow)!!

    fun bind(artistInfo: ArtistInfo) {
        avatar.setUrl(artistInfo.urlPic.getImgUrl(avatar))
        name.text = artistInfo.name
        followers.text = DisplayFormatter.formatCount(artistInfo.stats.countCollected)
        // Passing false means a rebind shows the follow state without replaying the animation.
        updateFollowState(artistInfo.isCollected, false)
        view.setOnClickListener(ArtistClickListener(this, view, artistInfo))
        follow.setOnClickListener(ArtistFollowListener(this, follow, artistInfo))
        (view as? ImpressionHost)?.let {
            // Runs on every bind, so the handler is called each time a page is bound.
            adapter.actionHandler.onGroupImpressionClick(artistInfo.id, GroupType.Artist, it)
        }
    }

    /**
     * Shows the followed or not-followed button; a new follow plays the collect animation once.
     */
    fun updateFollowState(followed: Boolean, animated: Boolean) {
        follow.isSelected = followed
        follow.setText(if (followed) R.string.discovery_artist_following else R.string.discovery_artist_follow)
        // Unfollowing and plain rebinds never animate.
        if (animated && followed) {
            // Lottie loads this file from the app's assets by name.
            followAnimation.setAnimation("anim_collect_tap.json")
            followAnimation.addAnimatorListener(LottieHideListener(followAnimation))
            followAnimation.playAnimation()
        }
    }
}
