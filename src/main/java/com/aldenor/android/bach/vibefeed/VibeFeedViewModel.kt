/*
 * Holds the vibe feed list and its loading and error states as LiveData, filled from
 * VibeFeedRepository. loadCachedFeeds must run first, since it sets feedId and the eventLog that
 * loadFeeds later logs to, and it fills the list with stored vibes before the current time.
 * loadFeeds requests a page and appends it, or replaces the list on refresh. On failure it adds
 * stored vibes instead, then shuffles and publishes the list.
 */
package com.aldenor.android.bach.vibefeed

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.analyse.group.RefreshEvent
import com.aldenor.android.bach.common.datalog.ImpressionLogManager
import com.aldenor.android.bach.vibefeed.net.VibeFeedRepository
import com.aldenor.android.common.DataLogger
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.db.OwnerVibe
import java.util.Collections

class VibeFeedViewModel : ViewModel() {
    private val logTag = "VibeFeedViewModel"
    private val repository = VibeFeedRepository()
    val vibeFeeds = MutableLiveData<ArrayList<OwnerVibe>>()
    val isLoading = MutableLiveData<Boolean>()
    val loadMoreState = MutableLiveData<Pair<Boolean, Int>>()
    val errorState = MutableLiveData<Pair<ErrorCode, Boolean>>()
    private var hasMore = true
    /**
     * Starts at creation time and is replaced by the value loadTracksBefore returns after each
     * failed load.
     */
    private var cursorTime = System.currentTimeMillis()
    private var feedId = ""
    /**
     * Accessing this in loadFeeds' observer throws UninitializedPropertyAccessException if
     * loadCachedFeeds has not run.
     */
    private lateinit var eventLog: GroupEventReporter

    fun loadCachedFeeds(id: String, log: GroupEventReporter) {
        feedId = id
        eventLog = log
        val result = ArrayList<OwnerVibe>()
        repository.loadTracksBefore(cursorTime, result)
        if (result.isNotEmpty()) {
            vibeFeeds.value = result
        } else {
            // Set false only when the stored cache is empty and never set back in this class; it
            // is reported through errorState.
            hasMore = false
        }
    }

    fun loadFeeds(refresh: Boolean) {
        val request = repository.loadVibeFeed(refresh, feedId)
        request.addObserver(object : RequestObserver<List<OwnerVibe>>() {
            override fun onResult(result: List<OwnerVibe>?, errorCode: ErrorCode) {
                // The list held by vibeFeeds is changed in place and then reassigned, which
                // notifies observers.
                var vibes = vibeFeeds.value
                if (vibes == null) {
                    vibes = ArrayList()
                }
                if (errorCode == ErrorCode.getOk()) {
                    // On a successful refresh the new page replaces the list instead of being
                    // appended to it.
                    if (refresh) {
                        vibes.clear()
                    }
                    if (result != null) {
                        vibes.addAll(result)
                    }
                } else {
                    cursorTime = repository.loadTracksBefore(cursorTime, vibes)
                }
                errorState.value = Pair(errorCode, hasMore)
                // A load-more sets isLoading to false. A refresh instead reports false and the new
                // list size through loadMoreState.
                if (!refresh) {
                    isLoading.value = false
                } else {
                    loadMoreState.value = Pair(false, vibes.size)
                }

                // The whole list, earlier items included, is reordered at random on each result,
                // so previously shown vibes can move anywhere.
                Collections.shuffle(vibes)
                vibeFeeds.value = vibes

                DataLogger.logData(eventLog, RefreshEvent(refresh, request.logId))
            }
        })
    }

    fun logEnterPage() {
        ImpressionLogManager.collectImpressions()
    }

    fun getRequestId(targetId: String) = repository.getLogIdFor(targetId)

    fun likeVibe(vibeId: String) {
        repository.likeVibe(vibeId)
    }

    fun dislikeVibe(vibeId: String) {
        repository.dislikeVibes(listOf(vibeId))
    }
}
