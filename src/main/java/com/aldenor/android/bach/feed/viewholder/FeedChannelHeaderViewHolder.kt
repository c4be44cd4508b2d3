/*
 * Binds the feed's channel header, which is a row of chart entries above a horizontal list of feed
 * channels. bind first collects the chart-like channels into chartSet, and bindCharts and
 * bindChannels both read that shared list, so the filtering step has to run first. Until real data
 * arrives, the list holds six blank entries as placeholders, and init hides it when the channel
 * feature is not enabled. Tapping a chart reports it to the listener with index 0 or 1, and each
 * time the chart row is shown it logs two impressions.
 */
package com.aldenor.android.bach.feed.viewholder

import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.config.ChannelStatus
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.common.datalog.ImpressionLogManager
import com.aldenor.android.bach.common.enums.FeedChannelEnum
import com.aldenor.android.bach.common.utils.CollectionUtils
import com.aldenor.android.bach.feed.action.FeedItemActionHandler
import com.aldenor.android.bach.feed.adapter.FeedTopListAdapter
import com.aldenor.android.bach.feed.blocks.FeedChannelBlockInfo
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Scene
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.common.widget.BaseViewHolder
import com.aldenor.android.db.ChannelEntity
import kotlinx.android.synthetic.main.feed_list_header_tip.*

class FeedChannelHeaderViewHolder(
    parent: ViewGroup,
    private val listener: FeedItemActionHandler?,
    headerActionListener: FeedTopListAdapter.ActionListener
) :
    BaseViewHolder(parent, R.layout.feed_list_header_tip) {
    private val channelAdapter: FeedTopListAdapter = FeedTopListAdapter(containerView.context, headerActionListener)
    private val chartSet = ArrayList<ChannelEntity>()

    init {
        mRecyclerView.visibility = View.VISIBLE // to show loading Placeholder

        mRecyclerView.layoutManager =
            LinearLayoutManager(itemView.context).apply { orientation = LinearLayoutManager.HORIZONTAL }
        mRecyclerView.adapter = channelAdapter
        val channels = ArrayList<ChannelEntity>()
        (1..6).forEach {
            channels.add(ChannelEntity())
        }
        channelAdapter.setItems(channels)

        if (GlobalConfig.getChannelStatus() != ChannelStatus.ENABLE) {

            mRecyclerView.visibility = View.GONE
        }
    }

    fun bind(info: BaseInfo?) {
        // Other block types are ignored, so the header keeps whatever it last showed.
        if (info !is FeedChannelBlockInfo) return

        filterChannels(info.channels)

        bindCharts()

        bindChannels(info)

    }

    private fun bindChannels(info: FeedChannelBlockInfo) {
        if (!CollectionUtils.isNullOrEmpty(info.channels)) {
            // Visibility here depends only on whether channels exist, so binding can show the list
            // even when init hid it.
            mRecyclerView.visibility = View.VISIBLE

            // Only channels whose type is exactly "feed" go to the adapter; chart and feed_track
            // entries belong to the chart row.
            this.channelAdapter.setItems(info.channels.filter { TextUtils.equals(it.type, "feed") })
        } else {
            mRecyclerView.visibility = View.GONE
        }
        // With a single chart entry, it is shown at the head of the channel list.
        if (chartSet.size == 1 && chartSet[0].type == FeedChannelEnum.chart.name) {
            this.channelAdapter.insertItem(0, chartSet[0])
        }
    }

    private fun filterChannels(channels: ArrayList<ChannelEntity>): ArrayList<ChannelEntity> {
        chartSet.clear()
        // Keeps the source order, so bindCharts treats the first match as the daily mix and the
        // second as the hot hits.
        chartSet.addAll(channels.filter {
            it.type == FeedChannelEnum.feed_track.name || it.type == FeedChannelEnum.chart.name
        })
        return chartSet
    }

    private fun bindCharts() {
        // With zero or one entry the chart row is hidden; a single chart entry is shown through
        // bindChannels instead.
        if (chartSet.size < 2) {
            chartsView.visibility = View.GONE
        } else {
            chartsView.visibility = View.VISIBLE
            val dailyMix = chartSet[0]
            val hotHit = chartSet[1]
            // Without a listener, the request ids are empty strings and the impression log gets a
            // default SceneState.
            val dailyMixRequestId: String = listener?.formatTitle(dailyMix.channelId) ?: ""
            val hothitsRequestId: String = listener?.formatTitle(hotHit.channelId) ?: ""
            val querySceneState = listener?.getSceneState2() ?: SceneState()
            ivDailyMix.apply {
                setUrl(dailyMix.iconUrl.getImgUrlWithoutC5(this))
                setOnClickListener {
                    listener?.onFeedChannelPosition(dailyMix, 0)
                }
            }
            ivHotHit.apply {
                setUrl(hotHit.iconUrl.getImgUrlWithoutC5(this))
                setOnClickListener { listener?.onFeedChannelPosition(hotHit, 1) }
            }
            tvDailyMixTitle.text = dailyMix.channelName
            tvHothitTitle.text = hotHit.channelName
            tvChannelSubTitle.text = dailyMix.subTitle
            logImpressions(dailyMix, dailyMixRequestId, querySceneState, hotHit, hothitsRequestId)
        }
    }

    fun logImpressions(
        dailyMix: ChannelEntity,
        dailyMixRequestId: String,
        querySceneState: SceneState,
        hothits: ChannelEntity,
        hothitsRequestId: String
    ) {
        // The daily mix is logged as a personalized group and the hot hits as a channel group,
        // each against its own view, with an empty group id and a null group type and next page.
        ImpressionLogManager.logImpression(
            dailyMix.channelId,
            GroupType.Personalized,
            "",
            null,
            dailymixView,
            dailyMixRequestId,
            querySceneState.page,
            null,
            querySceneState.pageType,
            Scene.Channel
        )
        ImpressionLogManager.logImpression(
            hothits.channelId,
            GroupType.Channel,
            "",
            null,
            hothitsView,
            hothitsRequestId,
            querySceneState.page,
            null,
            querySceneState.pageType,
            Scene.Channel
        )
    }
}
