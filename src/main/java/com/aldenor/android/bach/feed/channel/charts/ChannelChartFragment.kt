package com.aldenor.android.bach.feed.channel.charts

import android.content.Context
import com.aldenor.android.bach.feed.channel.ChannelTracksFragment
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.arch.MvpPresenter

/**
 * Chart variant of the channel track list. Each user action is forwarded to ChannelChartPresenter.
 */
class ChannelChartFragment : ChannelTracksFragment<ChannelChartPresenter>(PageRegistry.chartPage) {
    override fun createPresenter(context: Context): ChannelChartPresenter {
        return this.createChartPresenter(context)
    }

    protected fun createChartPresenter(context: Context): ChannelChartPresenter {
        return ChannelChartPresenter(this)
    }

    /**
     * A tap plays the track, while a long press or the more button opens its menu. The presenter
     * created here is assumed to be a ChannelChartPresenter, and the casts fail if it is not.
     */
    override fun onTrackClicked(position: Int) {
        (this.presenter as ChannelChartPresenter).playTrack(position)
    }

    override fun openManage() {
        (this.presenter as ChannelChartPresenter).openSongManage()
    }

    override fun onPlayAll() {
        (this.presenter as ChannelChartPresenter).playCacheTracks()
    }

    override fun onTrackLongClicked(position: Int) {
        (this.presenter as ChannelChartPresenter).showTrackMenu(position)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
