/*
 * Loads a channel and its chart for the chart screen. The chart comes from
 * FeedRepository.fetchChart. When that yields no data, the cached chart is read and topped up with
 * the first track page. Results reach the presenter through chartLiveData.
 */
package com.aldenor.android.bach.feed.channel.charts

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.aldenor.android.bach.common.repository.FeedRepository
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.PagedResource
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.ChannelEntity
import com.aldenor.android.db.ChartEntity
import com.aldenor.android.db.Track
import io.reactivex.functions.Consumer

class ChannelChartViewModel : ViewModel() {
    private val repository = FeedRepository()
    private val cacheTracksLiveData = MutableLiveData<ArrayList<Track>>()
    /**
     * Swapped for the repository's LiveData in loadChannel, so observers added before that call
     * never see the channel.
     */
    var channelLiveData = MutableLiveData<ChannelEntity>()
        private set
    var chartLiveData = MutableLiveData<ChartEntity>()
        private set
    val loadingLiveData = MutableLiveData<Boolean>()
    val errorLiveData = MutableLiveData<ErrorCode>()

    private var channelId: String = ""
    private var offset = ""

    fun loadChannel(channelId: String) {
        this.channelId = channelId
        this.channelLiveData = repository.getChannelLiveData(channelId)
    }

    /**
     * Needs loadChannel first, since channelId is empty until then.
     */
    fun loadChart() {
        loadingLiveData.value = true
        repository.fetchChart(channelId)
                .addObserver(object : RequestObserver<PagedResource<ChartEntity>>() {

                    override fun onResult(data: PagedResource<ChartEntity>?, error: ErrorCode) {
                        loadingLiveData.value = false
                        // Posted on every result, success included.
                        errorLiveData.value = error

                        // A null page falls back to the cached chart; the loading flag is already
                        // cleared by then.
                        if (data == null) {
                            loadChartTracks()
                        } else {
                            offset = data.cursor
                            chartLiveData.value = data.data
                        }
                    }
                })
    }

    private fun loadChartTracks() {
        repository.getCachedChart(channelId)
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe(Consumer { chart ->
            if (chart != null) {
                repository.loadTrackPage(0, channelId)
                    .subscribe(Consumer {
                        offset = it.second.toString()
                        // When the cached chart has null tracks, the first page is dropped but the
                        // chart is still published.
                        chart.tracks?.addAll(it.first)
                        chartLiveData.value = chart
                    })
            }
        })
    }

    fun getTrackLink(trackId: String): String {
        return repository.getChannelLogId(trackId)
    }

}
