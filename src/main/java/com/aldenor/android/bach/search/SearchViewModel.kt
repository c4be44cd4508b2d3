/*
 * Runs a search screen. It keeps one query string per GroupType, sends combined or typed searches
 * through SearchRepository, and merges each paged reply into that type's holder: a ListResource
 * for typed searches, a Resource for the combined one. Each reply records which request logId
 * returned each item id, in queryByIdMap for typed searches and allQueryMap for the combined one,
 * so getQueryById can later map an item back to its request. Every outcome is logged as a
 * SearchResultEvent through eventLog, which is lateinit, so initScene must run before search or
 * any reply. reset clears the queries and the typed holders and derives a new searchId.
 */
package com.aldenor.android.bach.search

import android.arch.lifecycle.j
import android.arch.lifecycle.n
import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.bach.common.datalog.datalogevents.search.SearchResultEvent
import com.aldenor.android.bach.common.datalog.paramenum.search.SearchResultStatusEnum
import com.aldenor.android.bach.common.datalog.paramenum.search.SearchToListEnterMethodEnum
import com.aldenor.android.bach.common.repository.FeedRepository
import com.aldenor.android.bach.common.repository.SearchRepository
import com.aldenor.android.bach.search.model.AllResult
import com.aldenor.android.bach.search.model.TrackResult
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.CallRecord
import com.aldenor.android.common.CommonUtil
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.arch.ListResource
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.arch.Resource
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.db.User
import com.aldenor.android.entities.SugInfo

class SearchViewModel : n() {
    private val searchRepository: SearchRepository = SearchRepository()
    private val relatedRepository: FeedRepository = FeedRepository()
    /**
     * Maps an item id to the logId of the typed request that returned it; searchAllTypes also
     * stores searchId to logId here. reset clears it.
     */
    private val queryByIdMap: HashMap<String, String> = HashMap()
    /**
     * Item id to logId for ids returned by the combined search only; getQueryById reads it while
     * contentType is All.
     */
    private val allQueryMap: HashMap<String, String> = HashMap()
    /**
     * One slot per GroupType, indexed by ordinal; init sizes it and fills every slot with an empty
     * string.
     */
    private val queries: Array<String>
    /**
     * Empty until setQuery or reset assigns it; every search request sends the current value, and
     * search returns it.
     */
    private var searchId: String = ""
    val historyData: j<List<String>> = j()
    val usersData: j<ListResource<User>> = j()
    val tracksData: j<ListResource<Track>> = j()
    val artistsData: j<ListResource<ArtistEntity>> = j()
    /**
     * Receives the artists list that comes with a successful track search reply.
     */
    val pendingArtists: j<List<ArtistEntity>> = j()
    val albumsData: j<ListResource<AlbumEntity>> = j()
    val playlistsData: j<ListResource<PlaylistEntity>> = j()
    val recentKeywords: j<List<String>> = j()
    val generalData: j<Resource<AllResult>> = j()
    val suggestionsData: j<Pair<String, List<SugInfo>>> = j()
    /**
     * search hands it the value 1 on every call, before any request is sent.
     */
    val requestCount: j<Int> = j()
    /**
     * Ids of the top items in the latest combined reply, cleared and rebuilt on each one.
     */
    private val resultIds: ArrayList<String> = ArrayList()
    /**
     * Chooses which map getQueryById reads; defaults to All.
     */
    private var contentType: GroupType = GroupType.All
    private lateinit var eventLog: GroupEventReporter
    /**
     * Set by initScene when the scene's page is searchDetailPage; adds the "_all" suffix to
     * to_list.
     */
    private var isAllTab: Boolean = false

    init {
        // Builds an array of nullable strings sized to GroupType's values and fills every slot
        // with "". requireNoNulls turns it into Array<String> and cannot throw, because no slot
        // stays null.
        var length = GroupType.values().size
        val strArr = arrayOfNulls<String>(length)
        var i = 0
        while (i < length) {
            strArr[i] = ""
            i++
        }
        val outArray = strArr.requireNoNulls()
        this.queries = outArray
    }

    companion object {
    }

    fun setContentType(type: GroupType) {
        this.contentType = type
    }

    /**
     * Must run before search, since it assigns eventLog. Stored history and hot words are loaded
     * first, then fetchHotWords is called, and its result is not read here.
     */
    fun initScene(sceneData: SceneState) {
        val wordsHistory = this.searchRepository.loadSearchHistory()
        this.historyData.a(wordsHistory)
        this.eventLog = SceneLoggerFactory.create(sceneData)
        val words = this.searchRepository.loadHotWords()
        // At most 20 hot words are published; an empty list publishes nothing.
        var maxIndex = if (words.size <= 20) words.size else 20
        // For example, 35 hot words give maxIndex 20 and the first 20 are passed on, while 7 words
        // pass all 7.
        if (maxIndex > 0) {
            var subList = words.subList(0, maxIndex)
            this.recentKeywords.a(subList)
        }
        this.searchRepository.fetchHotWords()
        // Decides the "_all" suffix that search adds to every later event.
        this.isAllTab = sceneData.page == PageRegistry.searchDetailPage
    }

    /**
     * Returns the repository request unchanged; callers attach their own observer.
     */
    fun fetchRelated(artistIds: List<String>, trackIds: List<String>): Request<ArrayList<Track>> = relatedRepository.fetchSimilarTracks(artistIds, trackIds)

    /**
     * Stores the query for one type and replaces the shared searchId that the next search sends.
     */
    fun setQuery(type: GroupType, query: String, searchId: String) {
        this.queries[type.ordinal] = query
        this.searchId = searchId
    }

    fun getQuery(type: GroupType): String {
        return this.queries[type.ordinal]
    }

    /**
     * Adds the query to history and refreshes historyData, then dispatches by type. For a typed
     * search the cursor comes from the value returned by that type's holder, or "0" when it
     * returns null; the helper drops that cursor unless appendMode is true. The method returns
     * searchId at call time, and results arrive later through observers. A type not listed in the
     * when only updates history and its query slot.
     */
    fun search(query: String, type: GroupType, appendMode: Boolean, stleme: SearchToListEnterMethodEnum?): String {
        this.searchRepository.addSearchHistory(query)
        var wordsHistory = this.searchRepository.loadSearchHistory()
        this.historyData.a(wordsHistory)
        this.requestCount.a(Integer.valueOf(1))
        // When neither network nor wifi is reported, a no_network event is logged. The search
        // below still runs and logs its own outcome when the reply comes.
        if (!AppContextHolder.isNetworkAvailable() && !AppContextHolder.isWifiConnected()) {
            var logData = SearchResultEvent()
            logData.search_status = SearchResultStatusEnum.no_network.name
            logData.key_words = query
            logData.enter_method = stleme?.name ?: ""
            logData.to_list = type.label
            this.eventLog.logData(logData)
        }
        // Stores the query even when the when below matches no branch.
        this.queries[type.ordinal] = query
        var event = SearchResultEvent()
        event.key_words = query
        event.search_id = this.searchId
        event.enter_method = stleme?.name ?: ""
        // For example, a Track search from the detail page gives Track's label followed by "_all".
        event.to_list = type.label + (if (this.isAllTab) "_all" else "")
        when (type) {
            GroupType.All -> searchAllTypes(query, this.searchId, event)
            GroupType.Artist -> {
                val request = artistsData.a()
                val cursor = request?.cursor ?: "0"
                searchArtists(query, cursor, this.searchId, event, appendMode)
            }
            GroupType.Track -> {
                val request = tracksData.a()
                val cursor = request?.cursor ?: "0"
                searchTracks(query, cursor, this.searchId, event, appendMode)
            }
            GroupType.Playlist -> {
                val request = playlistsData.a()
                val cursor = request?.cursor ?: "0"
                searchPlaylists(query, cursor, this.searchId, event, appendMode)
            }
            GroupType.User -> {
                val request = usersData.a()
                val cursor = request?.cursor ?: "0"
                searchUsers(query, cursor, this.searchId, event, appendMode)
            }
            GroupType.Album -> {
                val request = albumsData.a()
                val cursor = request?.cursor ?: "0"
                searchAlbums(query, cursor, this.searchId, event, appendMode)
            }
            else -> {
            }
        }
        return this.searchId
    }

    /**
     * Sends one combined request. On reply it rebuilds resultIds from topItems and maps every
     * returned id to the request's logId in allQueryMap. The Resource from generalData.a(), or a
     * new one when that is null, is reused, so a failed reply keeps the earlier data while logId
     * and errorCode are updated. Returns the request's config.
     */
    private fun searchAllTypes(query: String, searchId: String, event: SearchResultEvent): CallRecord {
        val request = searchRepository.searchAll(query, searchId)
        request.addObserver(object : RequestObserver<AllResult>() {
            override fun onResult(data: AllResult?, errorCode: ErrorCode) {
                resultIds.clear()
                val result = generalData.a() ?: Resource()
                result.logId = request.logId
                result.errorCode = errorCode
                // Keyed by searchId rather than an item id, so getQueryById(searchId) gives this
                // logId while contentType is not All.
                queryByIdMap[searchId] = request.logId
                if (errorCode == ErrorCode.getOk() && data != null) {
                    data.let { it ->
                        result.data = it
                        for (track in data.topItems) {
                            allQueryMap[track.getInfoId()] = request.logId
                            resultIds.add(track.getInfoId())
                        }
                    }
                }
                // Empty only when neither the top items nor any typed section returned results
                val empty = resultIds.isEmpty() && (data == null
                    || (data.tracks.isEmpty() && data.albums.isEmpty()
                    && data.artists.isEmpty() && data.playlists.isEmpty()
                    && data.users.isEmpty()))
                // Typed-section ids are mapped whenever data is non-null, even if errorCode is not
                // ok.
                if (data != null) {
                    for (item in data.tracks) {
                        allQueryMap[item.trackId] = request.logId
                    }

                    for (item in data.albums) {
                        allQueryMap[item.albumId] = request.logId
                    }

                    for (item in data.artists) {
                        allQueryMap[item.artistId] = request.logId
                    }

                    for (item in data.playlists) {
                        allQueryMap[item.playlistId] = request.logId
                    }

                    for (item in data.users) {
                        allQueryMap[item.userId] = request.logId
                    }
                }
                // The same event object is changed and logged for each reply it is used in.
                event.request_id = request.logId
                logSearchResult(empty, errorCode, event)
                generalData.a(result)
            }
        })
        return request.config
    }

    /**
     * Pairs each reply with the keyword it answers; a null reply or null data gives an empty list.
     */
    fun fetchSuggestions(keyword: String) {
        this.searchRepository.searchSuggestions(keyword).addObserver(object : RequestObserver<ListResource<SugInfo>>() {
            override fun onResult(data: ListResource<SugInfo>?, errorCode: ErrorCode) {
                var suggestions = data?.data ?: emptyList<SugInfo>()
                suggestionsData.a(Pair(keyword, suggestions))
            }
        })
    }

    /**
     * The four list searches share this flow. Without appendMode the cursor is forced to "0" and
     * the new page replaces the list; with it, the page is added after a copy of the items already
     * held. For example, 20 albums held plus a reply of 10 gives 30 when appending and 10
     * otherwise.
     */
    private fun searchAlbums(query: String, cursor: String, searchId: String, event: SearchResultEvent, appendMode: Boolean): CallRecord {
        var requestCursor = cursor
        if (!appendMode) {
            requestCursor = "0"
        }
        val request = this.searchRepository.searchAlbums(query, requestCursor, searchId)
        request.addObserver(object : RequestObserver<ListResource<AlbumEntity>>() {
            override fun onResult(data: ListResource<AlbumEntity>?, errorCode: ErrorCode) {
                // A null reply counts as empty, keeps the cursor that was sent, and sets hasMore
                // to false.
                val empty = data?.data?.isEmpty() ?: true
                val resCursor = data?.cursor ?: requestCursor
                val hasMore = data?.hasMore ?: false
                data?.data?.let { it ->
                    for (item in it) {
                        // Ids are mapped whenever data is present, whatever the errorCode.
                        queryByIdMap[item.albumId] = request.logId
                    }
                }
                event.request_id = request.logId
                logSearchResult(empty, errorCode, event)
                // Falls back to a new ListResource when albumsData.a() returns null, so the fields
                // set below always have an object.
                val repoData = albumsData.a() ?: ListResource()
                // A new ArrayList is built and set back on the same ListResource object instead of
                // the held list being changed in place.
                var list = if (appendMode) ArrayList(repoData.data ?: emptyList<AlbumEntity>()) else ArrayList<AlbumEntity>()
                // On error the list holds only the copied earlier items, or nothing, while cursor,
                // hasMore and errorCode still come from this reply.
                if (errorCode == ErrorCode.getOk() && data != null) {
                    data.data?.let {
                        list.addAll(it)
                    }
                }
                repoData.data = list
                repoData.cursor = resCursor
                repoData.hasMore = hasMore
                repoData.errorCode = errorCode
                albumsData.a(repoData)
            }
        })
        return request.config
    }

    /**
     * Same flow as searchAlbums for ArtistEntity, mapping each artistId to the logId.
     */
    private fun searchArtists(query: String, cursor: String, searchId: String, event: SearchResultEvent, appendMode: Boolean): CallRecord {
        var requestCursor = cursor
        if (!appendMode) {
            requestCursor = "0"
        }
        val request = this.searchRepository.searchArtists(query, requestCursor, searchId)
        request.addObserver(object : RequestObserver<ListResource<ArtistEntity>>() {
            override fun onResult(data: ListResource<ArtistEntity>?, errorCode: ErrorCode) {
                val empty = data?.data?.isEmpty() ?: true
                val resCursor = data?.cursor ?: requestCursor
                val hasMore = data?.hasMore ?: false
                data?.data?.let { it ->
                    for (item in it) {
                        queryByIdMap[item.artistId] = request.logId
                    }
                }
                event.request_id = request.logId
                logSearchResult(empty, errorCode, event)
                val repoData = artistsData.a() ?: ListResource()
                var list = if (appendMode) ArrayList(repoData.data ?: emptyList<ArtistEntity>()) else ArrayList<ArtistEntity>()
                if (errorCode == ErrorCode.getOk() && data != null) {
                    data.data?.let {
                        list.addAll(it)
                    }
                }
                repoData.data = list
                repoData.cursor = resCursor
                repoData.hasMore = hasMore
                repoData.errorCode = errorCode
                artistsData.a(repoData)
            }
        })
        return request.config
    }

    /**
     * Same flow as searchAlbums, but the reply is a TrackResult: its tracks form the page and its
     * artists go to pendingArtists.
     */
    private fun searchTracks(query: String, cursor: String, searchId: String, event: SearchResultEvent, appendMode: Boolean): CallRecord {
        var requestCursor = cursor
        if (!appendMode) {
            requestCursor = "0"
        }
        val request = this.searchRepository.searchTracks(query, requestCursor, searchId)
        request.addObserver(object : RequestObserver<TrackResult>() {
            override fun onResult(data: TrackResult?, errorCode: ErrorCode) {
                val empty = data?.tracks?.isEmpty() ?: true
                val resCursor = data?.cursor ?: requestCursor
                val hasMore = data?.hasMore ?: false
                data?.tracks?.let { it ->
                    for (item in it) {
                        queryByIdMap[item.trackId] = request.logId
                    }
                }
                event.request_id = request.logId
                logSearchResult(empty, errorCode, event)
                val repoData = tracksData.a() ?: ListResource()
                var list = if (appendMode) ArrayList(repoData.data ?: emptyList<Track>()) else ArrayList<Track>()
                // Only errorCode is tested here, and the null checks on data happen inside.
                // pendingArtists gets a value only for ok replies whose artists is non-null.
                if (errorCode == ErrorCode.getOk()) {
                    data?.let {
                        it.tracks?.let {
                            list.addAll(it)
                        }
                    }
                    data?.let {
                        it.artists?.let {
                            pendingArtists.a(it)
                        }
                    }
                }
                repoData.data = list
                repoData.cursor = resCursor
                repoData.hasMore = hasMore
                repoData.errorCode = errorCode
                tracksData.a(repoData)
            }
        })
        return request.config
    }

    /**
     * Same flow as searchAlbums for PlaylistEntity, mapping each playlistId to the logId.
     */
    private fun searchPlaylists(query: String, cursor: String, searchId: String, event: SearchResultEvent, appendMode: Boolean): CallRecord {
        var requestCursor = cursor
        if (!appendMode) {
            requestCursor = "0"
        }
        val request = this.searchRepository.searchPlaylists(query, requestCursor, searchId)
        request.addObserver(object : RequestObserver<ListResource<PlaylistEntity>>() {
            override fun onResult(data: ListResource<PlaylistEntity>?, errorCode: ErrorCode) {
                val empty = data?.data?.isEmpty() ?: true
                val resCursor = data?.cursor ?: requestCursor
                val hasMore = data?.hasMore ?: false
                data?.data?.let { it ->
                    for (item in it) {
                        queryByIdMap[item.playlistId] = request.logId
                    }
                }
                event.request_id = request.logId
                logSearchResult(empty, errorCode, event)
                val repoData = playlistsData.a() ?: ListResource()
                var list = if (appendMode) ArrayList(repoData.data ?: emptyList<PlaylistEntity>()) else ArrayList<PlaylistEntity>()
                if (errorCode == ErrorCode.getOk() && data != null) {
                    data.data?.let {
                        list.addAll(it)
                    }
                }
                repoData.data = list
                repoData.cursor = resCursor
                repoData.hasMore = hasMore
                repoData.errorCode = errorCode
                playlistsData.a(repoData)
            }
        })
        return request.config
    }

    /**
     * Same flow as searchAlbums for User, mapping each userId to the logId.
     */
    private fun searchUsers(query: String, cursor: String, searchId: String, event: SearchResultEvent, appendMode: Boolean): CallRecord {
        var requestCursor = cursor
        if (!appendMode) {
            requestCursor = "0"
        }
        val request = this.searchRepository.searchUsers(query, requestCursor, searchId)
        request.addObserver(object : RequestObserver<ListResource<User>>() {
            override fun onResult(data: ListResource<User>?, errorCode: ErrorCode) {
                val empty = data?.data?.isEmpty() ?: true
                val resCursor = data?.cursor ?: requestCursor
                val hasMore = data?.hasMore ?: false
                data?.data?.let { it ->
                    for (item in it) {
                        queryByIdMap[item.userId] = request.logId
                    }
                }
                event.request_id = request.logId
                logSearchResult(empty, errorCode, event)
                val repoData = usersData.a() ?: ListResource()
                var list = if (appendMode) ArrayList(repoData.data ?: emptyList<User>()) else ArrayList<User>()
                if (errorCode == ErrorCode.getOk() && data != null) {
                    data.data?.let {
                        list.addAll(it)
                    }
                }
                repoData.data = list
                repoData.cursor = resCursor
                repoData.hasMore = hasMore
                repoData.errorCode = errorCode
                usersData.a(repoData)
            }
        })
        return request.config
    }

    /**
     * Sets search_status from the outcome. An ok reply with no items gives no_search_result, an ok
     * reply with items gives success, and any other code gives server_exception. The event is then
     * logged through eventLog.
     */
    private fun logSearchResult(empty: Boolean, errorCode: ErrorCode, event: SearchResultEvent) {
        when (errorCode == ErrorCode.getOk()) {
            true -> if (empty) {
                event.search_status = SearchResultStatusEnum.no_search_result.name
            } else {
                event.search_status = SearchResultStatusEnum.success.name
            }
            else -> event.search_status = SearchResultStatusEnum.server_exception.name
        }
        this.eventLog.logData(event)
    }

    /**
     * Clears stored history and hands historyData an empty list so the shown history matches.
     */
    fun clearHistory() {
        this.searchRepository.clearSearchHistory()
        this.historyData.a(emptyList())
    }

    /**
     * Empties every query slot, passes null to the five typed holders, clears queryByIdMap, and
     * derives a new searchId as the md5 of the current time in milliseconds. generalData,
     * allQueryMap and resultIds are left as they are.
     */
    fun reset() {
        var i = 0
        while (i < this.queries.size) {
            this.queries[i] = ""
            i++
        }
        this.tracksData.a(null)
        this.usersData.a(null)
        this.albumsData.a(null)
        this.playlistsData.a(null)
        this.artistsData.a(null)
        this.queryByIdMap.clear()
        this.searchId = CommonUtil.instance.md5(System.currentTimeMillis().toString())
    }

    fun getSearchId(): String {
        return this.searchId
    }

    /**
     * Returns "" for an unknown id. For example, after a combined reply that returned item t1
     * under logId L, getQueryById("t1") gives L while contentType is All and "" otherwise, unless
     * a typed reply also mapped t1.
     */
    fun getQueryById(id: String): String {
        val queryMap = if (this.contentType == GroupType.All) this.allQueryMap else this.queryByIdMap
        return queryMap.get(id) ?: ""
    }

    /**
     * Returns the held list itself, which is cleared and refilled on each combined reply.
     */
    fun getResultIds(): ArrayList<String> = this.resultIds

    fun containsResultId(id: String): Boolean = this.resultIds.contains(id)
}
