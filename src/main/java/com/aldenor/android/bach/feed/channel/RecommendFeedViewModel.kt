/*
 * Keeps the state of a channel's feed: a paging cursor, the channel id and seenIds, which together
 * decide whether fetched items are appended, prepended or replace the list. setup must run first,
 * because it stores eventLog, which every fetchFeeds result uses, and it picks the channel whose
 * first page is loaded from feedRepository. fetchFeeds reports progress through loadingState,
 * refreshState and loadMoreState, then the merged list through feedsState, alongside errorState,
 * emptyState and resultCount. loadAlbum and loadPlaylist publish single results to albumState and
 * playlistState.
 */
package com.aldenor.android.bach.feed.channel

import android.arch.lifecycle.j
import android.arch.lifecycle.n
import com.aldenor.android.account.AccountManager
import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.analyse.group.RefreshEvent
import com.aldenor.android.bach.common.repository.AccountRepository
import com.aldenor.android.bach.common.repository.AlbumRepository
import com.aldenor.android.bach.common.repository.FeedRepository
import com.aldenor.android.bach.common.repository.PlaylistRepository
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.PagedResource
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.ChannelEntity
import com.aldenor.android.db.PlaylistEntity

class RecommendFeedViewModel : n() {
    private lateinit var eventLog: GroupEventReporter
    private val feedRepository: FeedRepository = FeedRepository()
    private val albumRepository: AlbumRepository = AlbumRepository()
    private val playlistRepository: PlaylistRepository = PlaylistRepository()
    private val sharedRepository: AccountRepository = AccountRepository()

    val loadMoreState = j<Boolean>()
    val refreshState = j<Boolean>()
    val emptyState = j<Boolean>()
    val loadingState = j<Boolean>()
    val errorState = j<ErrorCode>()
    val resultCount = j<Int>()
    /**
     * setup replaces this with the repository's object for the channel, so code holding the
     * earlier object will not see the channel; read it after setup.
     */
    var channelState: android.arch.lifecycle.MutableLiveData<ChannelEntity> = j<ChannelEntity>()
        private set
    val albumState = j<AlbumEntity>()
    val playlistState = j<PlaylistEntity>()

    val feedsState = j<ArrayList<BaseInfo>>()
    /**
     * Holds the position returned by loadFeedPage; 0 is what isFirstPage checks, and a full
     * refresh resets it to 0.
     */
    private var cursor: Long = 0
    private var channelId: String = ""
    private val pageSize = 12
    /**
     * Holds the ids of items already in the feed; fetched items whose id is here are dropped, and
     * a full refresh clears the set along with the list.
     */
    private val seenIds = HashSet<String>()
    private var retryCount = 0L

    fun setup(id: String, log: GroupEventReporter) {
        this.eventLog = log
        // This is compared before channelId is overwritten. The first page is reloaded only for a
        // new channel or when feedsState.a() returns null, so repeat calls for the same loaded
        // channel keep the list.
        val sameChannel = id == this.channelId
        this.channelId = id
        channelState = feedRepository.getChannelLiveData(channelId)
        if (!sameChannel || feedsState.a() == null) {
            loadInitialFeeds()
        }
    }

    private fun loadInitialFeeds() {
        val feeds = ArrayList<BaseInfo>()
        // loadFeedPage fills feeds in place and returns the next cursor; the ids go into seenIds
        // so later fetches skip them.
        cursor = feedRepository.loadFeedPage(0, feeds, channelId, pageSize)
        feeds.forEach { seenIds.add(it.getInfoId()) }
        feedsState.a(feeds)
    }

    fun fetchFeeds(refresh: Boolean) {
        // While loadMoreState is true, both load-more and refresh calls return at once; a pending
        // refresh does not block another.
        if (loadMoreState.a() != null && loadMoreState.a()!!) {
            return
        }

        if (refresh) {
            // loadingState is raised only when cursor is 0, so a refresh of a feed already paged
            // past the start shows only refreshState.
            if (isFirstPage()) {
                loadingState.a(true)
            }
            refreshState.a(true)
        } else {
            loadMoreState.a(true)
        }

        val request = feedRepository.fetchFeedList(refresh, channelId)

        request.addObserver(object : RequestObserver<List<BaseInfo>>() {
            override fun onResult(items: List<BaseInfo>?, error: ErrorCode) {

                if (this@RecommendFeedViewModel.isFirstPage()) {
                    this@RecommendFeedViewModel.loadingState.a(false)
                }

                retryCount += 1
                errorState.a(error)

                if (!refresh) {
                    loadMoreState.a(false)
                } else {
                    refreshState.a(false)
                }

                val result = feedsState.a() ?: ArrayList()
                var newItems = items
                // When the request returns nothing and the list is still empty, the feed is filled
                // from loadFeedPage at the current cursor instead, which moves cursor on.
                if ((newItems == null || newItems.isEmpty()) && result.isEmpty()) {
                    newItems = ArrayList<BaseInfo>()
                    cursor = feedRepository.loadFeedPage(cursor, newItems, channelId)
                }
                if (newItems == null || newItems.isEmpty()) {
                    emptyState.a(true)
                } else {
                    var append = true
                    val feedsToReturn = feedsState.a() ?: ArrayList()
                    if (refresh) {
                        // A refresh returning fewer than pageSize (12) items keeps the list and
                        // puts new ones on top; 12 or more clears the list, seenIds and cursor,
                        // then appends. Load-more always appends.
                        if (newItems?.size ?: 0 < pageSize) {
                            append = false
                        } else {
                            cursor = 0
                            feedsToReturn.clear()
                            seenIds.clear()
                        }
                    }
                    for (i in newItems!!) {
                        if (seenIds.contains(i.getInfoId())) {
                            continue
                        }
                        seenIds.add(i.getInfoId())
                        if (append) {
                            feedsToReturn.add(i)
                        } else {
                            // Each item is inserted at index 0, so a short refresh with A, B, C
                            // ends with C, B, A above the old items.
                            feedsToReturn.add(0, i)
                        }
                    }
                    // This counts every fetched item, duplicates included: 5 returned with 2
                    // already seen gives resultCount 5 while the list grows by 3.
                    resultCount.a(newItems!!.size)
                    feedsState.a(feedsToReturn)
                    emptyState.a(false)
                }
                // An event is logged for every result, including empty and failed ones, tagged
                // with refresh and the request's logId.
                val event = RefreshEvent(refresh, request.logId)
                this@RecommendFeedViewModel.eventLog.logData(event)
            }
        })
    }

    fun loadAlbum(albumId: String) {
        loadingState.a(true)
        val request = albumRepository.fetchAlbumDetail(albumId)
        request.addObserver(object : RequestObserver<AlbumEntity>() {
            override fun onResult(album: AlbumEntity?, error: ErrorCode) {
                // Every result clears loadingState and sets errorState and albumState, even when
                // album is null.
                loadingState.a(false)
                errorState.a(error)
                albumState.a(album)
            }
        })
    }

    fun loadPlaylist(playlistId: String) {
        loadingState.a(true)
        val request = playlistRepository.fetchPlaylistDetail(playlistId, 0, true)
        request.addObserver(object : RequestObserver<PagedResource<PlaylistEntity>>() {
            override fun onResult(result: PagedResource<PlaylistEntity>?, error: ErrorCode) {
                errorState.a(error)
                loadingState.a(false)
                // A null result publishes null to playlistState.
                playlistState.a(result?.data)
            }
        })
    }

    fun getTargetKey(targetId: String): String {
        return feedRepository.getChannelLogId(targetId)
    }

    fun isFirstPage(): Boolean {
        return cursor == 0L
    }

    fun addAlbumToRecent(album: AlbumEntity) {
        // The session key serves as the user id for the recently played entry.
        val userId = AccountManager.getSessionKey()
        sharedRepository.addAlbumToRecentlyPlayed(userId, album)
    }

    fun addPlaylistToRecent(playlist: PlaylistEntity) {
        val userId = AccountManager.getSessionKey()
        sharedRepository.addPlaylistToRecentlyPlayed(userId, playlist)
    }
}
