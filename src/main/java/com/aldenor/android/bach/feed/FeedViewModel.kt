/*
 * Holds a feed screen's state as LiveData: topic channels, feed items, loading flags, counts and
 * error codes, plus local artist favorite changes. initFeed must run first. It stores the reporter
 * and feed id, starts watching cached channels and publishes a first page taken from the
 * repository. GlobalConfig.isDiscoveryV2 selects which set is used: topicBlockData,
 * loadTopicBlock, feedsPageData and loadFeedPage, or topicsData, refreshTopics, feeds and
 * loadFeeds. Network requests answer through RequestObserver callbacks, which update the LiveData,
 * log a RefreshEvent for feed loads and clear forceRefresh for topic loads.
 */
package com.aldenor.android.bach.feed

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.analyse.group.RefreshEvent
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.common.repository.ArtistRepository
import com.aldenor.android.bach.common.repository.FeedRepository
import com.aldenor.android.bach.common.utils.CollectionUtils
import com.aldenor.android.bach.feed.blocks.TopicBlockInfo
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.extensions.mutate
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.ChannelEntity
import io.reactivex.functions.Consumer

class FeedViewModel : ViewModel() {
    /**
     * Set by initFeed and read in every feed load callback, so initFeed must run before loadFeeds
     * or loadFeedPage.
     */
    private lateinit var log: GroupEventReporter
    private val repository = FeedRepository()
    private val artistRepository = ArtistRepository()

    val topicsData = MutableLiveData<ArrayList<ChannelEntity>>()
    val feeds = MutableLiveData<ArrayList<BaseInfo>>()
    /**
     * The Boolean is false when the block was built from cached channels and true when it came
     * from a network fetch.
     */
    val topicBlockData = MutableLiveData<Pair<TopicBlockInfo?, Boolean>>()
    /**
     * The Boolean tells whether the list replaces the previous page (true after initFeed or a
     * refresh) or extends it.
     */
    val feedsPageData = MutableLiveData<Pair<Boolean, ArrayList<BaseInfo>>>()
    val loadingData = MutableLiveData<Boolean>()
    val countData = MutableLiveData<Pair<Boolean, Int>>()
    val errorData = MutableLiveData<ErrorCode>()
    val refreshErrorData = MutableLiveData<ErrorCode>()
    /**
     * Paging position handed back by the repository's page loaders. It is set to 0 on every
     * refresh.
     */
    private var cursor: Long = 0L
    private var feedId: String = ""
    /**
     * Set when cached channels arrive, so the next refreshTopics or loadTopicBlock goes to the
     * network even though data is present. It is cleared when a fetch answers.
     */
    private var forceRefresh = false

    fun setForceRefresh(forceRefresh: Boolean) {
        this.forceRefresh = forceRefresh
    }

    fun initFeed(id: String, log: GroupEventReporter) {
        this.log = log
        this.feedId = id
        observeTopics()
        if (GlobalConfig.isDiscoveryV2) {
            val page = ArrayList<BaseInfo>()
            // Starts paging at 0 with an empty list, keeps the returned cursor and publishes the
            // list as a replacing page.
            cursor = repository.loadDiscoveryPage(0L, page, this.feedId)
            feedsPageData.value = Pair(true, page)
        } else {
            val page = ArrayList<BaseInfo>()
            cursor = repository.loadFeedPage(0L, page, this.feedId)
            feeds.value = page
        }
    }

    fun createPlaceholderTopicBlock(): TopicBlockInfo {
        return TopicBlockInfo(arrayListOf(ChannelEntity(), ChannelEntity()))
    }

    private fun observeTopics() {
        // Each non-null channel list is published to the LiveData of the current mode and then
        // forces the next topic load to fetch again.
        repository.getCachedChannels().subscribeOn(ThreadPools.limitScheduler)
            .subscribe { channels ->
                channels?.let {
                    if (GlobalConfig.isDiscoveryV2) {
                        topicBlockData.value =
                            Pair(TopicBlockInfo(ArrayList<ChannelEntity>(channels)), false)
                    } else {
                        topicsData.value = ArrayList(channels)
                    }
                    setForceRefresh(true)
                }
            }
    }

    fun refreshTopics() {
        val cached = topicsData.value
        // Fetches only when forced or when no non-empty list is held. The result, even null,
        // replaces topicsData, and the error code is published either way.
        if (forceRefresh || cached == null || cached.isEmpty()) {
            repository.fetchFeedChannels().addObserver(object : RequestObserver<ArrayList<ChannelEntity>>() {
                override fun onResult(result: ArrayList<ChannelEntity>?, message: ErrorCode) {
                    topicsData.value = result
                    refreshErrorData.value = message
                    setForceRefresh(false)
                }
            })
        }
    }

    fun loadTopicBlock(refresh: Boolean) {
        val cached = topicBlockData.value
        val cachedData = cached?.first
        // A refresh, the force flag or a missing block triggers a fetch. A cached pair whose block
        // is null counts as missing.
        if (refresh || forceRefresh || cachedData == null) {
            repository.fetchDiscoveryTopics().addObserver(object : RequestObserver<TopicBlockInfo>() {
                override fun onResult(result: TopicBlockInfo?, message: ErrorCode) {
                    topicBlockData.value = Pair(result, true)
                    setForceRefresh(false)
                }
            })
        }
    }

    fun loadFeeds(refresh: Boolean) {
        val req = repository.fetchFeedList(refresh, feedId)
        req.addObserver(object : RequestObserver<List<BaseInfo>>() {
            override fun onResult(result: List<BaseInfo>?, message: ErrorCode) {
                // Works on the list object feeds already holds, so appended items extend the
                // existing page.
                val page: ArrayList<BaseInfo> = feeds.value ?: ArrayList<BaseInfo>()
                if (refresh) {
                    cursor = 0L
                    page.clear()
                }
                if (result == null) {
                    // With no result, the page is filled from the repository starting at the
                    // current cursor, and the returned value becomes the new cursor.
                    cursor = repository.loadFeedPage(cursor, page)
                } else {
                    page.addAll(result)
                }
                errorData.value = message
                if (!refresh) {
                    loadingData.value = false
                } else {
                    // After a refresh, the count is the new page size: for example, 15 fetched
                    // items give (false, 15).
                    countData.value = Pair(false, page.size)
                }
                feeds.value = page
                log.logData(RefreshEvent(refresh, req.logId))
            }
        })
    }

    fun loadFeedPage(refresh: Boolean) {
        val req = repository.fetchDiscoveryList(refresh, feedId)
        req.addObserver(object : RequestObserver<List<BaseInfo>>() {
            override fun onResult(result: List<BaseInfo>?, message: ErrorCode) {
                var count = 0
                // A null or empty result leaves feedsPageData untouched. A refresh that returns
                // nothing therefore reports a count of 0 while the previous page stays published.
                if (!CollectionUtils.isNullOrEmpty(result)) {
                    val page: ArrayList<BaseInfo> = feedsPageData.value?.second ?: ArrayList()
                    if (refresh) {
                        cursor = 0L
                        page.clear()
                    }
                    page.addAll(result!!)
                    feedsPageData.value = Pair(refresh, page)
                    count = page.size
                }
                errorData.value = message
                if (!refresh) {
                    loadingData.value = false
                } else {
                    countData.value = Pair(false, count)
                }
                log.logData(RefreshEvent(refresh, req.logId))
            }
        })
    }

    fun addArtistToFavorite(artistId: String) {
        // The favorite count and flag change locally before the request, so observers see the new
        // state at once.
        artistRepository.getArtistLiveData(artistId).mutate {
            collectedCount += 1
            collected = true
        }
        artistRepository.collectArtist(artistId)
            .subscribe(AddFavoriteResultConsumer,AddFavoriteErrorConsumer)
    }

    fun removeArtistFromFavorite(artistId: String) {
        artistRepository.getArtistLiveData(artistId).mutate {
            collectedCount -= 1
            collected = false
        }
        // A request is subscribed only when uncollectArtist returns non-null. The local change
        // above applies either way.
        artistRepository.uncollectArtist(artistId)
            ?.subscribe(RemoveFavoriteResultConsumer, RemoveFavoriteErrorConsumer)
    }

    fun resolveTarget(targetId: String): String {
        return repository.getChannelLogId(targetId)
    }

    /**
     * Singleton consumers passed to subscribe; accept forwards to a private handler.
     */
    private object AddFavoriteResultConsumer : Consumer<Long> {
        override fun accept(t: Long) {
            onResult(t)
        }

        private fun onResult(t: Long) {

        }
    }

    private object AddFavoriteErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            onError(t)
        }

        private fun onError(it: Throwable) {
        }
    }

    private object RemoveFavoriteResultConsumer : Consumer<List<Long>> {
        override fun accept(t: List<Long>) {
            onResult(t)
        }

        private fun onResult(list: List<Long>) {

        }
    }

    private object RemoveFavoriteErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            onError(t)
        }

        private fun onError(it: Throwable) {

        }

    }
}
