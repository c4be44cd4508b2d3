/*
 * Lists channels in a horizontal RecyclerView row, each with a cover image, a name and a shadow
 * image. onBindViewHolder fills a ChannelViewHolder, stores the channel and position as view tags
 * for the click handler, sets edge or item margins and, when conditions allow, logs an impression
 * using the scene state and title from the ActionListener. The shadow is hidden on every bind and
 * shown again only when CoverLoadListener sees the final cover image set. Channel clicks, title
 * lookups and scene state all go through the ActionListener given to the constructor.
 */
package com.aldenor.android.bach.feed.adapter

import android.content.Context
import android.graphics.drawable.Animatable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.datalog.ImpressionLogManager
import com.aldenor.android.bach.common.enums.FeedChannelEnum
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Scene
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.common.widget.BaseTrackAdapter
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.ChannelEntity
import com.bytedance.article.common.impression.ImpressionLinearLayout
import com.facebook.drawee.controller.ControllerListener
import com.facebook.imagepipeline.image.ImageInfo

class FeedTopListAdapter(context: Context, private val actionListener: FeedTopListAdapter.ActionListener) :
    BaseTrackAdapter<ChannelEntity, RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * The first item gets 20dp on its left and the last item 20dp on its right, while the gap
     * between items is 10dp.
     */
    private var edgeMargin = AppContextHolder.dp2px(20f)
    private var itemMargin = AppContextHolder.dp2px(10f)

    init {
        ImpressionLogManager.bindAdapter(this)
    }

    /**
     * Returns the base adapter's count unchanged.
     */
    override fun getItemCount(): Int {
        val channels = super.getItemCount()

        return channels
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.feed_top_list_items, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val channel = getItem(position) as ChannelEntity
        val channelHolder = holder as ChannelViewHolder
        // Hidden here and shown by CoverLoadListener once the final image is set, so a recycled
        // view does not keep the shadow of its previous channel.
        channelHolder.shadowImage.visibility = View.INVISIBLE
        channelHolder.nameText.text = channel.channelName
        val coverLoadListener = CoverLoadListener(channelHolder)
        channelHolder.coverImage.addControllerListener(coverLoadListener)
        // Keeps the listener for this bind reachable from the image view through its tag.
        channelHolder.coverImage.tag = coverLoadListener
        channelHolder.coverImage.setUrl(channel.iconUrl.getImgUrl(channelHolder.coverImage))
        // ChannelViewHolder.onClick reads these two tags back to know which channel and position
        // were clicked.
        holder.itemView.setTag(R.id.id0, channel)
        holder.itemView.setTag(R.id.id1, position)

        // With three channels, position 0 gets a 20dp left margin, positions 1 and 2 get 10dp, and
        // only position 2 also gets a 20dp right margin.
        val leftMargin = if (position > 0) itemMargin else edgeMargin
        applyMargins(leftMargin, channelHolder.itemView, position == getDataList().size - 1)

        if (holder.itemView is ImpressionLinearLayout && channel.channelId.isNotEmpty()) {
            // Channels whose type equals the feed_track enum name are logged as Personalized; all
            // others are logged as Channel.
            val groupType = if (channel.type == FeedChannelEnum.feed_track.name) GroupType.Personalized else GroupType.Channel

            // A new SceneState is used when the listener returns none, so the page fields passed
            // below come from that default object.
            val sceneState = actionListener.getSceneState() ?: SceneState()
            val targetTitle = actionListener.getTargetName(channel.channelId)
            // An empty title skips logging entirely, which happens when FeedAdapter has no
            // listener set.
            if (targetTitle.isNotEmpty()) {
                ImpressionLogManager.logImpression(
                    channel.channelId,
                    groupType,
                    "",
                    GroupType.None,
                    holder.itemView as ImpressionLinearLayout,
                    targetTitle,
                    sceneState.page,
                    sceneState.prev?.page,
                    sceneState.pageType,
                    Scene.Channel
                )
            }
        }
    }

    /**
     * Changes nothing when the view's layout params are not MarginLayoutParams.
     */
    private fun applyMargins(leftMargin: Int, view: View, isLast: Boolean) {
        if (view.layoutParams is ViewGroup.MarginLayoutParams) {
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.leftMargin = leftMargin
            if (isLast) {
                layoutParams.rightMargin = edgeMargin
            } else {
                // The right margin is reset on every non-last item because a recycled view may
                // have been the last item before.
                layoutParams.rightMargin = 0
            }
        }
    }
    fun getActionListener(): ActionListener {
        return actionListener
    }

    inner class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val coverImage: AsyncImageView = itemView.findViewById(com.aldenor.android.chopin.R.id.ivCover)!!
        val nameText: TextView = itemView.findViewById(R.id.tvItemName)!!
        val shadowImage: ImageView = itemView.findViewById(R.id.ivCoverShadow)!!

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * Uses the tags set in onBindViewHolder, so the reported position is the one from the last
         * bind of this view.
         */
        override fun onClick(v: View?) {
            val channel = v?.getTag(R.id.id0) as ChannelEntity
            val position = v?.getTag(R.id.id1) as Int
            actionListener.onChannelClicked(channel, position)
        }
    }

    /**
     * Shows the cover shadow once the final cover image is set.
     */
    class CoverLoadListener(private val holder: ChannelViewHolder) : ControllerListener<ImageInfo> {
        override fun onSubmit(id: String?, callerContext: Any?) {

        }

        /**
         * Only the final image shows the shadow; failures and intermediate images leave it hidden.
         */
        override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
            showCoverOnLoad(id, imageInfo, animatable)
        }

        override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {
            onIntermediateLoad(id, imageInfo)
        }

        override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {

        }

        override fun onFailure(id: String?, throwable: Throwable?) {

        }

        override fun onRelease(id: String?) {

        }

        fun showCoverOnLoad(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
            holder.shadowImage.visibility = View.VISIBLE
        }

        fun onIntermediateLoad(id: String?, imageInfo: ImageInfo?) {

        }
    }

    /**
     * Implemented by FeedAdapter, which forwards each call to its FeedItemActionHandler.
     */
    interface ActionListener {
        fun onChannelClicked(channel: ChannelEntity, position: Int)
        fun getSceneState(): SceneState?

        fun getTargetName(targetId: String): String
    }
}
