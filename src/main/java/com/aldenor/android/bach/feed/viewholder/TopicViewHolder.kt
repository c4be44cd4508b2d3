/*
 * Fills the discovery header tiles from a list of channel entities: a hot-hits tile for chart
 * channels and a shared tile for feed-track channels. A feed-track channel shows either as a daily
 * mix or as a taste builder. bindChartSet dispatches each channel by its type string. Each bind
 * sets images, titles, visibility and click handlers, and forwards clicks and impressions to the
 * optional action handler. When the handler is null, the views are still bound but nothing is
 * reported.
 */
package com.aldenor.android.bach.feed.viewholder

import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.enums.FeedChannelEnum
import com.aldenor.android.bach.feed.action.FeedActionHandler
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Scene
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.ChannelEntity
import com.bytedance.article.common.impression.ImpressionLinearLayout
import java.text.SimpleDateFormat
import java.util.Date

class TopicViewHolder(parent: ViewGroup,
                      private val actionListener: FeedActionHandler?
) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.discovery_list_topic_item, parent, false)), View.OnClickListener {

    /**
     * These containers are passed as impression targets when a channel is bound.
     */
    private val dailyMixContainer: ImpressionLinearLayout = itemView.findViewById(R.id.dailymixView)!!
    private val hotHitsContainer: ImpressionLinearLayout = itemView.findViewById(R.id.hothitsView)!!

    private val dailyMixImage: AsyncImageView = itemView.findViewById(R.id.ivDailyMix)!!
    private val hotHitImage: AsyncImageView = itemView.findViewById(R.id.ivHotHit)!!

    private val dailyMixTitle: TextView = itemView.findViewById(R.id.tvDailyMixTitle)!!
    private val tasteBuilderTitle: TextView = itemView.findViewById(R.id.tvTasteBuilderTitle)!!
    private val hotHitTitle: TextView = itemView.findViewById(R.id.tvHothitTitle)!!
    private val dateText: TextView = itemView.findViewById(R.id.tvDate)!!
    private val pickArtistIcon: View = itemView.findViewById(R.id.ivPickArtist)!!

    /**
     * Channels of any other type are skipped. Both feed-track variants write to the same image and
     * titles, so when a list holds both, the later one decides what is shown.
     */
    fun bindChartSet(chartSet: ArrayList<ChannelEntity>) {
        chartSet.forEach {
            if (it.type == FeedChannelEnum.chart.name) {
                bindChart(it)
            } else if (it.type == FeedChannelEnum.feed_track.name) {
                if(it.isBoostArtist()) {
                    bindFeedTrack(it)
                } else {
                    bindPersonalized(it)
                }
            }
        }
    }

    private fun bindChart(channel: ChannelEntity) {
        // The impression is reported with an empty secondary id and a null extra argument.
        actionListener?.onGroupImpressionSceneClick(channel.channelId, GroupType.Channel, hotHitsContainer, "", null, Scene.Channel)
        hotHitImage?.apply {
            alpha = 0.5f
            setUrl(channel.iconUrl.getImgUrlWithoutC5(hotHitImage, true))
            setOnClickListener {
                actionListener?.onGroupPairClick(channel.channelId, GroupType.Channel, "", GroupType.None, Scene.Channel)
                actionListener?.onFeedChannelClick(channel)
            }
        }
        hotHitTitle?.apply {
            visibility = View.VISIBLE
            text = channel.channelName
        }
    }

    private fun bindPersonalized(channel: ChannelEntity) {
        actionListener?.onGroupImpressionSceneClick(channel.channelId, GroupType.Personalized, dailyMixContainer, "", null, Scene.Channel)
        dailyMixImage?.apply {
            setUrl(channel.iconUrl.getImgUrlWithoutC5(dailyMixImage, true))
            setOnClickListener {
                // The pair event is sent only when boostArtist is exactly the string "false". The
                // channel click is sent either way.
                if (channel.boostArtist == "false") {
                    actionListener?.onGroupPairClick(channel.channelId, GroupType.Personalized, "", GroupType.None, Scene.Channel)

                }
                actionListener?.onFeedChannelClick(channel)
            }
        }
        dailyMixTitle?.apply {
            // The image is dimmed here, inside the title block, and bindFeedTrack restores it to
            // full opacity.
            dailyMixImage.alpha = 0.5f
            visibility = View.VISIBLE
            text = channel.channelName
        }
        tasteBuilderTitle?.apply {
            visibility = View.INVISIBLE
        }
        dateText?.apply {
            visibility = View.VISIBLE
            val date = Date(System.currentTimeMillis())
            // The format uses the device's default locale: an abbreviated month followed by a
            // two-digit day of the current time.
            val format = SimpleDateFormat("MMM dd")
            setText(format.format(date))
        }
        pickArtistIcon?.apply {
            visibility = View.INVISIBLE
        }
    }

    /**
     * Turns the shared daily-mix tile into the taste-builder state. It hides the date and mix
     * title, shows the pick-artist icon, and opens the channel's more view on click. No impression
     * is reported for it.
     */
    private fun bindFeedTrack(channel: ChannelEntity) {
        dateText?.apply {
            visibility = View.INVISIBLE
        }
        pickArtistIcon?.apply {
            visibility = View.VISIBLE
        }
        tasteBuilderTitle?.apply {
            visibility = View.VISIBLE
            // The channel name is parsed as HTML here, while the other titles are set as plain
            // text.
            text = Html.fromHtml(channel.channelName)
        }
        dailyMixTitle?.apply {
            visibility = View.INVISIBLE
        }
        dailyMixImage?.apply {
            alpha = 1f
            // The image URL is built without the extra true argument that the other two tiles
            // pass.
            setUrl(channel.iconUrl.getImgUrlWithoutC5(dailyMixImage))
            setOnClickListener {
                actionListener?.onFeedChannelMore(channel = channel)
            }
        }
    }

    override fun onClick(v: View?) {

    }
}
