/*
 * Holds the daily mix data for one channel and publishes it through LiveData fields that the
 * presenter observes. bindChannel must come first, because it records the channel id and reporter
 * and replaces the channel LiveData with the repository's. fetchTracks runs a full refresh, logs
 * it, stores the day of month of a non-empty result, and falls back to loadMoreTracks when nothing
 * comes back. Both paths post a fresh ArrayList to tracksLiveData, and the stored day lets the
 * fragment skip refreshing later that day.
 */
package com.aldenor.android.bach.feed.channel.dailymix

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.analyse.group.RefreshEvent
import com.aldenor.android.bach.common.repository.FeedRepository
import com.aldenor.android.bach.common.utils.CollectionUtils
import com.aldenor.android.bach.tastebuilder.TasteBuilderActivity
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.kv.KVStorages
import com.aldenor.android.db.ChannelEntity
import com.aldenor.android.db.Track
import io.reactivex.functions.Consumer
import java.util.ArrayList
import java.util.Calendar

class DailyMixViewModel : ViewModel() {

    /**
     * Assigned only in bindChannel, so a refresh result arriving before binding throws on access.
     */
    private lateinit var log: GroupEventReporter

    private val repository = FeedRepository()
    val tracksLiveData = MutableLiveData<ArrayList<Track>>()
    /**
     * A var with a private setter because bindChannel swaps in the repository's instance, which
     * means observers must subscribe after that swap.
     */
    var channelLiveData = MutableLiveData<ChannelEntity>()
        private set
    val loadingLiveData = MutableLiveData<Boolean>()
    val errorLiveData = MutableLiveData<ErrorCode>()

    private var channelId = ""

    private var nextOffset = ""

    fun bindChannel(channelId: String, log: GroupEventReporter) {
        this.channelId = channelId
        channelLiveData = repository.getChannelLiveData(channelId)
        // Channel info is fetched when the cached entity is missing or has an empty id; otherwise
        // the cached value is used as it is.
        when {
            channelLiveData.value == null -> fetchChannelInfo()
            channelLiveData.value!!.channelId.isNullOrEmpty() -> fetchChannelInfo()
        }
        this.log = log
    }

    fun fetchTracks() {
        // Goes true before the request and false on every result, which triggers the presenter's
        // loading-finished callback.
        loadingLiveData.postValue(true)
        repository.fetchDailyMix(channelId, TasteBuilderActivity.genreFlag)
            .addObserver(object : RequestObserver<List<Track>>() {
                override fun onResult(list: List<Track>?, message: ErrorCode) {
                    loadingLiveData.postValue(false)
                    errorLiveData.postValue(message)
                    log.logData(RefreshEvent(true, repository.lastLogId))
                    // The genre flag is cleared after the first refresh result, whether or not
                    // that result was empty.
                    TasteBuilderActivity.genreFlag = false
                    when {
                        // A null or empty result is not posted; the stored page is loaded instead
                        // and no day is saved, so the next open refreshes again.
                        CollectionUtils.isNullOrEmpty(list) -> loadMoreTracks()
                        else -> {
                            saveRefreshDay()
                            tracksLiveData.postValue(ArrayList(list!!))
                        }
                    }
                }
            })
    }

    fun loadMoreTracks() {
        // Always requests from offset 0, so each call reloads the first page.
        repository.loadTrackPage(0, channelId)
            .subscribe(Consumer<Pair<List<Track>, Long>> {
                nextOffset = it.second.toString()
                tracksLiveData.postValue(ArrayList(it.first))
            })
    }

    fun getTrackRequestId(trackId: String): String {
        return repository.getChannelLogId(trackId)
    }

    private fun fetchChannelInfo() {
        repository.fetchChannelInfo(channelId)
            .addObserver(object : RequestObserver<ChannelEntity>() {
                override fun onResult(channel: ChannelEntity?, message: ErrorCode) {
                    // Drops a response whose id differs from the bound channel, such as a late
                    // reply for a channel bound earlier.
                    if (channel != null && channel.channelId == channelId) {
                        channelLiveData.postValue(channel)
                    }
                }
            })
    }

    fun saveRefreshDay() {
        // Stores only the day of month, 1 to 31, not the full date.
        KVStorages.getGlobal().put("day_daily_mix", Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
    }

    fun getSavedRefreshDay(): Int {
        return KVStorages.getGlobal().get("day_daily_mix", -1)
    }
}
