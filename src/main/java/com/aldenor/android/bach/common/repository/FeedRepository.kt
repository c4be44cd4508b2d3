/*
 * Fetches feed, channel, chart and discovery data through FeedApi, turns the responses into
 * database entities or display models, and stores most of them in the local database for later
 * paged reads. Each fetch method returns a Request at once, does its mapping and storing after
 * subscribing on ThreadPools.limitScheduler, and delivers the result or error to that Request
 * later. Most fetches record the response's log id in lastLogId and, per channel or track id, in
 * the shared channelLogIds map, which getChannelLogId and DiscoveryBlockMapper read under the
 * map's own lock. Stored feed rows tag each item with a numeric groupType, and the load page
 * methods read those rows back page by page and rebuild the items from the album, playlist, track,
 * artist and title tables. The discovery path also keeps the raw blocks of its last refresh in an
 * in-memory DiscoveryCache, which loadDiscoveryPage prefers over the database.
 */
package com.aldenor.android.bach.common.repository

import android.arch.lifecycle.MutableLiveData
import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.db.fillFromTrackInfo
import com.aldenor.android.bach.common.db.toTrackInfo
import com.aldenor.android.bach.common.repository.data.DiscoveryCache
import com.aldenor.android.bach.common.repository.discovery.DiscoveryBlockMapper
import com.aldenor.android.bach.common.utils.CollectionUtils
import com.aldenor.android.bach.common.utils.RxSchedulers
import com.aldenor.android.bach.feed.blocks.TopicBlockInfo
import com.aldenor.android.bach.playing.PlayingTrackCache
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.CacheLiveData
import com.aldenor.android.common.CommonUtil
import com.aldenor.android.common.LiveDataCache
import com.aldenor.android.common.arch.PagedResource
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.ChannelEntity
import com.aldenor.android.db.ChartEntity
import com.aldenor.android.db.FeedEntity
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.TitleEntity
import com.aldenor.android.db.Track
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.ArtistInfo
import com.aldenor.android.entities.FeedChannel
import com.aldenor.android.entities.FeedItemInfo
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.TitleBlockInfo
import com.aldenor.android.entities.TrackInfo
import com.aldenor.android.net.feed.FeedApi
import com.aldenor.android.net.feed.TopicItemInfo
import com.bytedance.article.common.monitor.report.ExceptionReporter
import com.bytedance.common.utility.DebugLogger
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter
import io.reactivex.MaybeOnSubscribe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.concurrent.Callable

class FeedRepository : BaseRepository() {

    companion object {
        /**
         * Maps channel ids and track ids to the log id of the response that delivered them. It
         * lives in the companion, so every FeedRepository instance shares one map; each access
         * here synchronizes on the map itself, and the same lock is held while
         * DiscoveryBlockMapper is handed the map. A later response that contains the same id
         * overwrites its entry.
         */
        private val channelLogIds = HashMap<String, String>()
    }

    private val feedApi = ApiFactory.create<FeedApi>(FeedApi::class.java)
    /**
     * Holds the raw discovery blocks of the last refreshing fetchDiscoveryList; loadDiscoveryPage
     * serves them before it reads the database.
     */
    private val dataCache = DiscoveryCache()
    /**
     * Overwritten on the worker thread by most fetches with their response's log id, so it holds
     * whichever response was mapped last; fetchDailyMix reads it when posting its result.
     */
    var lastLogId = ""

    fun getChannelLiveData(id: String): MutableLiveData<ChannelEntity> {
        val key = "channel_$id"
        // Reuses the LiveData cached under "channel_" plus the id, so repeated calls for one
        // channel share one observable; a new CacheLiveData is made only when none is cached.
        val live: MutableLiveData<ChannelEntity> =
            LiveDataCache.getLiveData(key) ?: CacheLiveData()
        // Only a LiveData with no value triggers a database read, so a channel already loaded is
        // not read again; postValue is used because the read completes on limitScheduler, off the
        // main thread.
        if (live.value == null) {
            accessor.getDb().getChannel(id)
                .subscribeOn(ThreadPools.limitScheduler)
                .subscribe { channel ->
                    if (channel != null) {
                        // Stamps the requested id onto the loaded row before posting it. A missing
                        // row posts nothing and leaves the LiveData empty, so the next call reads
                        // again.
                        channel.channelId = id
                        live.postValue(channel)
                    }
                }
        }
        // Stored back on every call, also when it was already cached, so later calls receive this
        // same object.
        LiveDataCache.put(key, live)
        return live
    }

    fun fetchFeedChannels(): Request<ArrayList<ChannelEntity>> {
        // Returned to the caller at once; the channel list or the error is posted to it later from
        // the subscription.
        val result = Request<ArrayList<ChannelEntity>>()
        val disposable = feedApi.getFeedChannel()
            .map { lists ->
                lastLogId = lists.statusInfo.logId
                result.logId = lastLogId
                val feedItems: ArrayList<FeedChannel> = lists.channels
                val channels: ArrayList<ChannelEntity> = ArrayList()
                for (feedChannel in feedItems) {
                    // Every channel in this response is mapped to the same log id.
                    synchronized(channelLogIds) { channelLogIds[feedChannel.channelId] = lastLogId }
                    val channel = ChannelEntity()
                    channel.fillFromFeedChannel(feedChannel)
                    channels.add(channel)
                }
                // Replaces the stored channel table with this list before the list is posted to
                // the caller.
                saveChannels(channels)
                channels
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe(Consumer<ArrayList<ChannelEntity>> { result.postSuccess(it) },
                Consumer<Throwable> { result.postException(null, it) })
        result.logDisposable(disposable)
        return result
    }

    fun fetchDiscoveryTopics(): Request<TopicBlockInfo> {
        val result = Request<TopicBlockInfo>()
        val disposable = feedApi.loadDiscoveryTopic()
            .map { lists ->
                lastLogId = lists.statusInfo.logId
                result.logId = lists.statusInfo.logId
                val topicItems: ArrayList<TopicItemInfo> = lists.topics
                val feedItems: List<FeedChannel?> =
                    topicItems.map { CommonUtil.instance.fromJson(it.payload, FeedChannel::class.java) }
                val channels = ArrayList<ChannelEntity>()
                for (feedChannel in feedItems) {
                    feedChannel?.let {
                        synchronized(channelLogIds) { channelLogIds[feedChannel.channelId] = lastLogId }
                        val channel = ChannelEntity()
                        channel.fillFromFeedChannel(feedChannel)
                        channels.add(channel)
                    }
                }
                saveChannels(channels)
                // The parsed channels are wrapped in one TopicBlockInfo, which is what the Request
                // receives; they have also replaced the stored channel table.
                TopicBlockInfo(channels)
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe(Consumer<TopicBlockInfo> { result.postSuccess(it) },
                Consumer<Throwable> { result.postException(null, it) })
        result.logDisposable(disposable)
        return result
    }

    private fun saveChannels(channels: ArrayList<ChannelEntity>) {
        // Deletes every stored channel and then inserts the new list, in that order, so the table
        // ends up holding exactly this list and an empty list leaves it empty. The body runs when
        // the transformer subscribes; it emits nothing, so the bare subscribe only triggers the
        // work.
        Observable.create<Any> {
            accessor.getDb().deleteAllChannels()
            accessor.getDb().insertChannels(channels)
        }.compose(RxSchedulers.getIoToMainTransformer()).subscribe()
    }

    fun getCachedChannels(): Maybe<List<ChannelEntity>> {
        return accessor.getDb().getAllChannels()
    }

    fun fetchChannelInfo(channelId: String): Request<ChannelEntity> {
        val result = Request<ChannelEntity>()
        val disposable = feedApi.getChannelInfo(channelId)
            .map { info ->
                lastLogId = info.statusInfo.logId
                // A channel without an id is still posted to the caller but is not written to the
                // database.
                if (!info.channel.channelId.isNullOrEmpty()) {
                    accessor.getDb().insertChannels(listOf(info.channel))
                }
                result.logId = info.statusInfo.logId
                info.channel
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe(Consumer<ChannelEntity> { result.postSuccess(it) },
                Consumer<Throwable> { result.postException(null, it) })
        result.logDisposable(disposable)
        return result
    }

    fun fetchChart(chartId: String): Request<PagedResource<ChartEntity>> {
        val result = Request<PagedResource<ChartEntity>>()
        val disposable = feedApi.getFeedChart(chartId)
            .map { item ->
                val chart = ChartEntity()
                lastLogId = item.statusInfo.logId
                chart.chartId = chartId
                chart.title = item.chart.id
                chart.rank = item.chart.countTracks
                chart.description = item.chart.description
                chart.startTime = item.chart.duration
                chart.endTime = item.chart.releaseDate
                chart.createTime = item.chart.timeUpdated
                chart.updateTime = item.chart.timeCreated
                chart.subtitle = item.chart.title
                chart.cover = item.shareUrl
                // Each track becomes a Track in the chart and has its log id recorded by track id;
                // the raw TrackInfo list is also passed to cacheFeedItems under chartId, which
                // stores it as feed rows of type 0 on the io scheduler.
                for (trackInfo in item.tracks) {
                    val track = Track()
                    track.fillFromTrackInfo(trackInfo)
                    chart.tracks.add(track)
                    synchronized(channelLogIds) { channelLogIds[track.trackId] = lastLogId }
                }
                cacheFeedItems(item.tracks, chartId)
                // insertChart runs here on the worker thread, while the feed rows from
                // cacheFeedItems are written separately, so the two writes may finish in either
                // order.
                accessor.getDb().insertChart(chart)
                // Carries the response's hasMore flag and maxCursor alongside the chart.
                PagedResource(chart).apply {
                    this.isHasMore = item.hasMore
                    this.cursor = item.maxCursor
                }
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe(Consumer<PagedResource<ChartEntity>> { result.postSuccess(it) },
                Consumer<Throwable> { result.postException(null, it) })
        result.logDisposable(disposable)
        return result
    }

    fun getCachedChart(chartId: String): Maybe<ChartEntity> {
        return accessor.getDb().getChart(chartId)
    }

    fun fetchFeedList(refresh: Boolean, channelId: String): Request<List<BaseInfo>> {
        val result = Request<List<BaseInfo>>()
        val disposable = feedApi.getFeedList(channelId)
            .map { item ->
                lastLogId = item.statusInfo.logId
                result.logId = lastLogId
                val infos = item.items
                // The mapper receives the shared log-id map and this response's log id; the lock
                // is held for the whole conversion.
                val blocks = synchronized(channelLogIds) { DiscoveryBlockMapper.convertFeedItems(infos, channelLogIds, item.statusInfo.logId) }
                // Appended to the channel's stored feed rows; clear is not set, so earlier rows
                // for the channel stay.
                cacheFeedItems(blocks, channelId)
                blocks
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe(Consumer<List<BaseInfo>> {
                result.postSuccess(it)
            }, Consumer<Throwable> {
                result.postException(null, it)
            })
        result.logDisposable(disposable)
        return result
    }

    fun fetchDiscoveryList(refresh: Boolean, channelId: String): Request<List<BaseInfo>> {
        // The method string sent to the server: true gives "refresh", false gives "loadmore".
        val method = if (refresh) "refresh" else "loadmore"
        val result = Request<List<BaseInfo>>()
        val disposable = feedApi.loadDiscoveryList(channelId, method)
            .map { item ->
                lastLogId = item.statusInfo.logId
                result.logId = item.statusInfo.logId

                val blocks = synchronized(channelLogIds) { DiscoveryBlockMapper.buildBlocks(item.blocks, channelLogIds, lastLogId) }

                // Only a refresh replaces the in-memory raw blocks; a load-more page is returned
                // but not cached, so loadDiscoveryPage replays the refreshed page.
                if (refresh) {
                    dataCache.saveDiscoveryBlocks(item.blocks)
                }

                if (refresh) {
                    // Stored under the same default channelId that loadDiscoveryPage reads by
                    // default, with clear set, so that channel's old rows are deleted before the
                    // new ones are inserted.
                    cacheFeedItems(blocks, "", true)
                }

                blocks
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ArrayList<BaseInfo>> {
                result.postSuccess(it)
            }, Consumer<Throwable> {
                result.postException(null, it)
            })
        result.logDisposable(disposable)
        return result
    }

    fun fetchFeedSongs(artistIds: List<String>, ugTrackId: String = "", channelId: String = ""): Request<ArrayList<Track>> {
        val result = Request<ArrayList<Track>>()
        // A null or empty list is sent as an empty parameter; otherwise the list's toString form
        // is sent, so ids 1 and 2 become "[1, 2]".
        val artistIdsParam = if (CollectionUtils.isNullOrEmpty(artistIds)) "" else artistIds.toString()
        val disposable = feedApi.getFeedSong(artistIdsParam, ugTrackId)
            .map { item ->
                val lastLogId = item.statusInfo.logId
                result.logId = item.statusInfo.logId
                toTracks(item.items, lastLogId)
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe(Consumer<ArrayList<Track>> {
                result.postSuccess(it)
            }, Consumer<Throwable> {
                result.postException(null, it)
            })
        result.logDisposable(disposable)
        return result
    }

    fun fetchSimilarTracks(artistIds: List<String>, trackIds: List<String>): Request<ArrayList<Track>> {
        val result = Request<ArrayList<Track>>()
        val artistIdsString = joinIds(artistIds)
        val tracksString = joinIds(trackIds)
        val disposable = feedApi.getSimiliarTracks(artistIdsString, tracksString)
            .map { item ->
                val lastLogId = item.statusInfo.logId
                result.logId = item.statusInfo.logId
                toTracks(item.items, lastLogId)
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe(Consumer<ArrayList<Track>> {
                result.postSuccess(it)
            }, Consumer<Throwable> {
                result.postException(null, it)
            })
        result.logDisposable(disposable)
        return result
    }

    fun fetchFeedTracks(refresh: Boolean, channel: String): Request<List<Track>> {
        val result = Request<List<Track>>()
        val disposable = feedApi.getFeedList(channel)
            .map { item ->
                lastLogId = item.statusInfo.logId
                result.logId = item.statusInfo.logId
                // toTracks keeps only items that resolve to TrackInfo and parse, so rows are
                // written only for those.
                val tracks: List<Track> = toTracks(item.items, item.statusInfo.logId)
                val feeds = ArrayList<FeedEntity>()
                // Rows get createTime values one millisecond apart counting up from now, so three
                // tracks starting at 1000 get 1000, 1001 and 1002 in response order;
                // cacheFeedItems counts downward instead.
                var timeOffset = System.currentTimeMillis()
                for (track in tracks) {
                    val feed = FeedEntity()
                    // The track id is stored in the groupId column. loadTrackPage looks tracks
                    // up by this column.
                    feed.groupId = track.trackId
                    feed.groupType = 0
                    // Each row keeps the response's log id in its payload.
                    feed.payload = item.statusInfo.logId
                    feed.channelId = channel
                    feed.createTime = timeOffset++
                    feeds.add(feed)
                }
                accessor.getDb().insertAll(feeds)
                tracks
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe(Consumer<List<Track>> {
                // The cast holds because toTracks builds an ArrayList; the tracks reach
                // PlayingTrackCache before the Request sees them.
                PlayingTrackCache.setSingleTracks(it as ArrayList<Track>)
                result.postSuccess(it)
            }, Consumer<Throwable> {
                result.postException(null, it)
            })
        result.logDisposable(disposable)
        return result
    }

    fun fetchDailyMix(channelId: String, refresh: Boolean): Request<List<Track>> {
        // The first argument is the literal "refresh" whatever the flag; the flag is passed as the
        // second argument.
        val observable = feedApi.getDailyMix("refresh", refresh)
        val request = Request<List<Track>>()
        // flatMap only wraps the list in Observable.just, giving one emission after the rows have
        // been inserted.
        observable.flatMap { item ->
            lastLogId = item.statusInfo.logId
            val tracks: List<Track> = toTracks(item.items, item.statusInfo.logId)
            val feeds = ArrayList<FeedEntity>()
            var timeOffset = System.currentTimeMillis()
            for (track in tracks) {
                val feed = FeedEntity()
                // Rows are built as in fetchFeedTracks, stored under the caller's channelId.
                feed.groupId = track.trackId
                feed.groupType = 0
                feed.payload = item.statusInfo.logId
                feed.channelId = channelId
                feed.createTime = timeOffset++
                feeds.add(feed)
            }
            accessor.getDb().insertAll(feeds)
            Observable.just(tracks)
        }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe(Consumer<Any> {
                val tracks = it as ArrayList<Track>
                // The log id posted is the lastLogId field as read at delivery time, not a value
                // captured with this response.
                request.postResultWithLogId(tracks, lastLogId)
            }, Consumer<Throwable> {
                request.postException(null, it)
            })
        return request
    }

    /**
     * Converts feed items to Tracks, skipping null items, items whose class cannot be resolved,
     * items that are not TrackInfo and payloads that parse to null. Each kept TrackInfo is also
     * saved in the background and its log id is recorded by track id; the caller gets the list
     * without waiting for those saves.
     */
    private fun toTracks(items: ArrayList<FeedItemInfo>, logId: String): ArrayList<Track> {
        val tracks = ArrayList<Track>()
        for (item in items) {
            if (item == null) continue
            val block = DiscoveryBlockMapper.resolveItemClass(item) ?: continue
            if (block != TrackInfo::class.java) continue
            val trackItem = CommonUtil.instance.fromJson(item.payload, block as Class<Any>) as TrackInfo?
                ?: continue
            // Runs saveTrackInfo on ioScheduler; the Track it returns is discarded.
            Observable.fromCallable(object : Callable<Track> {
                override fun call(): Track {
                    return saveTrackInfo(trackItem)
                }
            }).subscribeOn(ThreadPools.ioScheduler)
                .subscribe()
            val track = Track()
            track.fillFromTrackInfo(trackItem)
            synchronized(channelLogIds) { channelLogIds[track.trackId] = logId }
            tracks.add(track)
        }
        return tracks
    }

    fun getChannelLogId(id: String): String {
        // Returns the log id last recorded for a channel or track id, or an empty string when none
        // was recorded.
        return synchronized(channelLogIds) { channelLogIds.get(id) } ?: ""
    }

    /**
     * Writes the items as feed rows plus their album, playlist, track, artist and title entities,
     * all on ioScheduler, without telling the caller when it is done. Any exception is reported
     * and logged inside the callable, so the stream still completes normally and the rest of that
     * batch's writes are skipped.
     */
    private fun cacheFeedItems(data: List<BaseInfo>, channelId: String, clear: Boolean = false) {
        Observable.fromCallable(object : Callable<Unit> {
            override fun call() {
                try {
                    // Clearing runs on this thread, before the inserts below.
                    if (clear) {
                        accessor.getDb().deleteFeedsByChannel(channelId)
                    }
                    val feeds = ArrayList<FeedEntity>()
                    // createTime starts at now and drops by one per item, so three items starting
                    // at 1000 get 1000, 999 and 998 and the first item has the newest time.
                    var timeOffset = System.currentTimeMillis()
                    val playlists = ArrayList<PlaylistEntity>()
                    val albums = ArrayList<AlbumEntity>()
                    val tracks = ArrayList<TrackInfo>()
                    val artists = ArrayList<ArtistEntity>()
                    val titles = ArrayList<TitleEntity>()
                    // feed types: 0 track, 1 artist, 2 album, 3 playlist, 7 title
                    for (item in data) {
                        val feed = FeedEntity()
                        feed.channelId = channelId
                        feed.createTime = timeOffset
                        timeOffset--
                        when (item) {
                            is AlbumInfo -> {
                                val album = AlbumEntity()
                                album.updateFromAlbumInfo(item, album.shareUrl)
                                feed.groupId = album.albumId
                                feed.groupType = 2
                                albums.add(album)
                            }
                            is PlaylistInfo -> {
                                val playlist = PlaylistEntity()
                                playlist.updateFromPlaylistInfo(item, playlist.shareUrl)
                                feed.groupId = playlist.playlistId
                                feed.groupType = 3
                                playlists.add(playlist)
                            }
                            is TrackInfo -> {
                                feed.groupId = item.id
                                feed.groupType = 0
                                tracks.add(item)
                            }
                            is ArtistInfo -> {
                                val artist = ArtistEntity()
                                artist.bindArtistInfo(item)
                                feed.groupId = item.id
                                feed.groupType = 1
                                artists.add(artist)
                            }
                            is TitleBlockInfo -> {
                                val title = TitleEntity()
                                title.updateFromTitleBlockInfo(item)
                                feed.groupId = item.id
                                feed.groupType = 7
                                titles.add(title)
                            }
                        }
                        // Items of an unmatched type still add a feed row, with no groupId or
                        // type set.
                        feeds.add(feed)
                    }
                    // Entities are saved before the feed rows that refer to them by groupId.
                    saveAlbums(albums)
                    savePlaylists(playlists)
                    saveTrackInfos(tracks)
                    saveArtists(artists)
                    saveTitles(titles)
                    accessor.getDb().insertAll(feeds)
                } catch (e: Exception) {
                    ExceptionReporter.report(e)
                    DebugLogger.d("FeedRepository", "feed cache handle error", e)
                }
            }
        })
            .subscribeOn(ThreadPools.ioScheduler)
            .subscribe { }
    }

    /**
     * Fills the caller's list with album and playlist blocks read back from the feed table. Other
     * stored feed types are skipped here. The list is filled before this returns.
     */
    fun loadFeedPage(element: Long, data: ArrayList<BaseInfo>, channelId: String = "", pageSize: Int = 20): Long {
        // Holds the largest feed id seen on the page, starting from element; element 0 with rows
        // 5, 3 and 9 returns 9, and a page with no larger id returns element.
        var smallestId = element
        val rsp = accessor.getDb().getFeedsPage(element, pageSize, channelId)
        // blockingGet below makes the caller's thread wait for the page read and for every per-row
        // lookup in the callback; if the read yields nothing, the callback never runs and data is
        // left unchanged.
        rsp.subscribeOn(ThreadPools.limitScheduler)
            .doOnSuccess {
                val feeds = it as List<FeedEntity>
                for (feed in feeds) {
                    if (feed.groupType == 2) {
                        // Each album or playlist is fetched with its own blocking query, one per
                        // row, and a row whose entity is missing adds nothing.
                        val albumEntity = fetchAlbumInfo(feed.groupId).blockingGet()
                        if (albumEntity != null) {
                            data.add(albumEntity.toAlbumInfo())
                        }
                    } else if (feed.groupType == 3) {
                        val playlistEntity = getPlaylistQuery(feed.groupId).blockingGet()
                        if (playlistEntity != null) {
                            data.add(playlistEntity.toPlaylistInfo())
                        }
                    }
                    if (smallestId < feed.id) {
                        smallestId = feed.id
                    }
                }
            }.blockingGet()
        return smallestId
    }

    fun loadDiscoveryPage(element: Long, data: ArrayList<BaseInfo>, channelId: String = "", pageSize: Int = 20): Long {
        // The in-memory blocks from the last refresh come first: if they build to a non-empty
        // list, it is appended and element is returned unchanged with no database read. They are
        // built without a response log id.
        val cached = dataCache.getDiscoveryBlocks()
        if (cached != null && cached.isNotEmpty()) {
            val blocks = synchronized(channelLogIds) { DiscoveryBlockMapper.buildBlocks(cached, channelLogIds, "") }
            if (blocks.isNotEmpty()) {
                data.addAll(blocks)
                return element
            }
        }

        // Otherwise the feed rows are read back and each stored type is rebuilt from its own
        // table; types not listed are skipped, and a missing entity drops only that row.
        val blocks = ArrayList<BaseInfo>()
        var smallestId = element
        val rsp = accessor.getDb().getFeedsPage(element, pageSize, channelId)
        rsp.subscribeOn(ThreadPools.limitScheduler)
            .doOnSuccess { any ->
                any as List<FeedEntity>
                for (feed in any) {
                    when (feed.groupType) {
                        2 -> {
                            val albumEntity = fetchAlbumInfo(feed.groupId).blockingGet()
                            if (albumEntity != null) {
                                blocks.add(albumEntity.toAlbumInfo())
                            }
                        }
                        3 -> {
                            val playlistEntity = getPlaylistQuery(feed.groupId).blockingGet()
                            if (playlistEntity != null) {
                                blocks.add(playlistEntity.toPlaylistInfo())
                            }
                        }
                        0 -> {
                            val trackEntity = accessor.getTrack(feed.groupId).blockingGet()
                            if (trackEntity != null) {
                                blocks.add(trackEntity.toTrackInfo())
                            }
                        }
                        1 -> {
                            val artistEntity = getArtistQuery(feed.groupId).blockingGet()
                            if (artistEntity != null) {
                                blocks.add(artistEntity.toArtistInfo())
                            }
                        }
                        7 -> {
                            // Titles come from getTitle2, a direct call rather than a Maybe.
                            val title = getTitle2(feed.groupId)
                            if (title != null) {
                                blocks.add(title.toTitleBlockInfo())
                            }
                        }
                    }
                    // As in loadFeedPage, the return value is the largest feed id seen, or element
                    // when no row has a larger id.
                    if (smallestId < feed.id) {
                        smallestId = feed.id
                    }
                }
                // attachSubLists sees the whole page at once, and only its output is appended to
                // the caller's list.
                data.addAll(DiscoveryBlockMapper.attachSubLists(blocks))
            }.blockingGet()
        return smallestId
    }

    fun loadTrackPage(
        element: Long,
        channelId: String
    ): Maybe<Pair<List<Track>, Long>> {
        // Unlike the other page readers this returns a Maybe without blocking the caller; once
        // subscribed on limitScheduler it reads 20 rows of the channel, keeps type-0 rows whose
        // track still exists, and emits them with the largest feed id seen. The per-row track
        // lookups still block the worker thread.
        var smallestId = element
        val rsp = accessor.getDb().getFeedsPage(element, 20, channelId)
        return rsp.map {
            val trackEntities = ArrayList<Track>()
            val feeds = it as List<FeedEntity>
            for (feed in feeds) {
                if (feed.groupType == 0) {
                    val trackEntity = accessor.getTrack(feed.groupId).blockingGet()
                    if (trackEntity != null) {
                        trackEntities.add(trackEntity)
                    }
                }
                if (smallestId < feed.id) {
                    smallestId = feed.id
                }
            }
            // The captured smallestId is updated here and read in flatMap; a Maybe emits at most
            // once, so this map finishes before flatMap reads the value.
            trackEntities.toList()
        }.flatMap { tracks ->
            Maybe.create(object : MaybeOnSubscribe<Pair<List<Track>, Long>> {
                override fun subscribe(it: MaybeEmitter<Pair<List<Track>, Long>>) {
                    it.onSuccess(Pair(tracks, smallestId))
                }
            })
        }.subscribeOn(ThreadPools.limitScheduler)
    }
}
