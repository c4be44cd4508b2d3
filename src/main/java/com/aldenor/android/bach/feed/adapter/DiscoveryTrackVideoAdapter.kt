/*
 * Shows discovery tracks as pages of a horizontal pager, each with a cover image, a name line and
 * a texture view that can play the track's immersion video. bindItemView caches one
 * TrackViewHolder per position in viewHolders, and that shared map is what checkVideoBounds,
 * showAllCovers, releaseAllPlayers and onPageDestroyed walk or prune. A holder's bind stores the
 * TrackInfo on the video view's tag, and checkVideoBounds later reads it back to decide which
 * players to start or stop. Each cover stays visible until the player reports status 3 or 5
 * through onStatus, and showAllCovers and releaseAllPlayers make covers visible again as they stop
 * each player.
 */
package com.aldenor.android.bach.feed.adapter

import android.content.Context
import android.graphics.Rect
import android.util.SparseArray
import android.view.TextureView
import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.feed.action.FeedActionHandler
import com.aldenor.android.bach.vibefeed.player.Player
import com.aldenor.android.bach.vibefeed.player.PlaybackCallback
import com.aldenor.android.bach.vibefeed.player.PlayerCallback
import com.aldenor.android.bach.vibefeed.player.VideoPlayer
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.entities.TrackInfo
import com.aldenor.android.entities.UrlInfo
import com.bytedance.article.common.impression.ImpressionLinearLayout
import com.bytedance.common.utility.f
import com.ss.ttvideoengine.e_2
import kotlin.math.abs

class DiscoveryTrackVideoAdapter(context: Context, val discoveryActionListener: FeedActionHandler) : BaseSubListPagerAdapter<TrackInfo>(context) {
    /**
     * Holders are keyed by adapter position and stay until onPageDestroyed removes them, so the
     * keys can have gaps and must be walked with keyAt rather than assumed to be 0 to size-1.
     */
    private val viewHolders = SparseArray<TrackViewHolder>()

    /**
     * Every page reports 0.417 of the container width, so about 1 / 0.417 ≈ 2.4 pages fit on
     * screen at once.
     */
    override fun getPageWidth(position: Int): Float {
        return 0.417f
    }

    override val layoutResId: Int
        get() = R.layout.discovery_list_track_video_item

    override fun bindItemView(container: View, item: TrackInfo, position: Int) {
        // A holder already cached for this position is reused; only a missing one is built from
        // the child views of container.
        var holder: TrackViewHolder? = viewHolders[position]
        if (holder == null) {
            holder = TrackViewHolder(container)
            f.c(TAG, "trackViewHolder is null")
        } else {
            f.c(TAG, "trackViewHolder is founded")
        }
        // Putting an existing holder again just replaces the entry under the same key.
        viewHolders.put(position, holder)
        holder.bind(container, item, position)
    }

    companion object {
        private const val TAG = "DiscoveryTrackVideoAdapter"
    }

    /**
     * Picks the first non-empty cover URI in the order immersion image, default background, album
     * picture; the album picture is returned even if its URI is empty.
     */
    private  fun pickCoverUrl(info: TrackInfo) : UrlInfo {
        if (info.immersionImage.uri.isNotEmpty()) {
            return info.immersionImage
        }
        if (info.defaultBgPic.uri.isNotEmpty()) {
            return info.defaultBgPic
        }
        return info.album.urlPic
    }



    /**
     * Acts as both the engine filter and the status callback of its own player, so player events
     * come back to the holder that owns the views.
     */
    inner class TrackViewHolder(view: View) : PlaybackCallback, PlayerCallback {
        val videoView: TextureView
        val coverImage: AsyncImageView
        private val trackName: TextView
        val videoPlayer: VideoPlayer

        init {
            f.c("TrackViewHolder", "create view Holder")
            this.videoView = view.findViewById(R.id.videoView)!!
            this.coverImage = view.findViewById(com.aldenor.android.chopin.R.id.ivCover)!!
            this.trackName = view.findViewById(com.aldenor.android.chopin.R.id.tvTrackName)!!
            this.videoPlayer = VideoPlayer(this.videoView, 2000)
        }

        fun bind(view: View, trackInfo: TrackInfo, position: Int) {
            // Start time for measuring how long bind takes; the elapsed milliseconds are passed to
            // f.c at the end.
            val t = System.currentTimeMillis()
            // checkVideoBounds reads this tag back to find the track and its immersion video for
            // this view.
            videoView.tag = trackInfo
            videoPlayer.setEngineFilter(this@TrackViewHolder)
            // The cover is shown again on every bind and stays until onStatus hides it.
            coverImage.visibility = View.VISIBLE
            coverImage.setUrl(pickCoverUrl(trackInfo).getImgUrl())
            trackName.text = "${trackInfo.name} · ${trackInfo.getAllArtistName(",")}"
            // A click reports the group click before the track click.
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    discoveryActionListener.onGroupClick(trackInfo.id, GroupType.Track)
                    discoveryActionListener.onTrackClick(trackInfo)
                }
            })
            videoPlayer.setPlayerCallback(this@TrackViewHolder)
            (view as? ImpressionLinearLayout)?.let {
                // Impression tracking is registered only when the page root is an
                // ImpressionLinearLayout; other roots get none.
                discoveryActionListener.onGroupImpressionClick(trackInfo.id, GroupType.Track, it)

            }

            f.c(DiscoveryTrackVideoAdapter.TAG, (System.currentTimeMillis() - t).toString())
        }

        /**
         * Reports no engine change for any engine it is given.
         */
        override fun isEngineChanged(engine: e_2): Boolean {
            return false
        }

        override fun onStatus(player: Player, status: Int) {
            // Only statuses 3 and 5 hide the cover; every other status leaves its visibility as it
            // is.
            if (status == 5 || status == 3) {
                coverImage.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Walks every cached holder by index, showing its cover and stopping its player.
     */
    fun showAllCovers() {
        for (i in 0 until viewHolders.size()) {
            val key = viewHolders.keyAt(i)
            val holder = viewHolders[key]
            if (holder != null) {
                holder.coverImage.visibility = View.VISIBLE
                holder.videoPlayer.stop()
            }
        }
    }

    fun releaseAllPlayers() {
        for (i in 0 until viewHolders.size()) {
            val key = viewHolders.keyAt(i)
            val holder = viewHolders[key]
            if (holder != null) {
                holder.coverImage.visibility = View.VISIBLE
                holder.videoPlayer.stop()
            }
        }
    }

    // Starts playback for videos that are almost fully visible and stops the others.
    fun checkVideoBounds() {
        // Counts only the players started during this pass, not those already prepared and
        // playing.
        var showCount = 0
        for (i in 0 until viewHolders.size()) {
            var key = viewHolders.keyAt(i)
            val holder = viewHolders[key]
            if (holder != null) {

                val rect = Rect()
                holder.videoView.getLocalVisibleRect(rect)
                val width = holder.videoView.width
                val height = holder.videoView.height
                // Stays 0 unless the visible rect touches a corner, so a view whose visible part
                // touches neither corner, or a track without a video, is stopped.
                var visibleRatio = 0.0f
                val allRectArea = (width * height).toFloat()
                val trackInfo = holder.videoView.tag as? TrackInfo
                trackInfo?.let { info ->
                    if(info.immersionVid.isNotEmpty()){
                        // Because && binds tighter than ||, the ratio is computed when the visible
                        // rect starts at the top-left corner or ends at the bottom-right one; for
                        // example a 300x200 view with visible rect (0,0,300,190) gives
                        // 300*190/60000 = 0.95.
                        if((rect.left == 0) && (rect.top == 0) || (rect.right == width) && (rect.bottom == height)){
                            visibleRatio = ((abs(abs(rect.left) - abs(rect.right)).toFloat() * abs(abs(rect.bottom) - abs(rect.top)))/allRectArea)
                        }
                        with(holder.videoPlayer){
                            // With the 0.95 example the video starts; a rect of (0,0,300,170)
                            // gives 0.85 and the player is stopped; a zero-sized view gives 0/0 =
                            // NaN, which fails the comparison and also stops.
                            if(visibleRatio > 0.9f) {
                                // Only an unprepared player is given the new video and started, so
                                // repeated calls while scrolling do not restart a video already
                                // prepared.
                                if(!prepared){
                                    showCount++
                                    updateVid(info.immersionVid)
                                    f.c("checkVideoViewBound","immersionVid : ${info.immersionVid}")
                                    start()
                                }
                            }
                            else{
                                stop()
                            }
                        }
                    }
                }
            }
        }
        f.c("checkVideoViewBound", "total : "+viewHolders.size()+"  showCount:"+showCount)
    }

    /**
     * Stops the page's player and drops its holder, so a later bind at this position builds a
     * fresh holder.
     */
    override fun onPageDestroyed(position: Int) {
        val holder = viewHolders[position]
        if (holder != null){
            holder.videoPlayer.stop()
            viewHolders.remove(position)
        }
    }
}
