/*
 * Runs remote searches for tracks, albums, artists, playlists, users, suggestions and a combined
 * "all" query, turns the response info objects into entity objects and hands them to callers
 * through Request objects that are filled in asynchronously. A key-value store named "search"
 * holds the recent-query history and the cached hot words. The in-memory history list is the
 * source that searchSuggestions matches against and that addSearchHistory writes back whole, so
 * loadSearchHistory should run first. Track results from searchTracks and searchAll are also saved
 * to the database on the io scheduler, apart from the result that is delivered.
 */
package com.aldenor.android.bach.common.repository

import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.db.fillFromTrackInfo
import com.aldenor.android.bach.search.model.AllResult
import com.aldenor.android.bach.search.model.TrackResult
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.CommonUtil
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.ListResource
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.kv.KVStorages
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.db.User
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.ArtistInfo
import com.aldenor.android.entities.FeedChannel
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.SugInfo
import com.aldenor.android.entities.TrackInfo
import com.aldenor.android.entities.UserInfo
import com.aldenor.android.net.search.SearchApi
import com.aldenor.android.net.search.SuggestionResponse
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import java.util.concurrent.Callable

class SearchRepository : BaseRepository() {
    private val kvStore = KVStorages.openStorage("search", 0)
    /**
     * Newest query first, at most SEARCH_HISTORY_STORE_MAX entries, and no exact duplicates; every
     * change is written to kvStore as the whole list.
     */
    private val searchHistory = ArrayList<String>()
    private val searchApi: SearchApi =
        ApiFactory.create(SearchApi::class.java)

    companion object {
        private const val SEARCH_HISTORY_KEY = "search_history_items"
        private const val SEARCH_HISTORY_STORE_MAX = 10
        private const val SEARCH_HOT_WORDS_KEY = "search_hot_words"
        private val staticHistory = ArrayList<String>()
    }

    /**
     * Moves a query to the front of the history. A query that is empty after trimming is ignored,
     * but the untrimmed text is what gets stored. Example: with ten entries [a..j], adding "k"
     * drops "j" and gives [k, a..i]. Re-adding "c" removes it first, leaving nine entries, so
     * nothing is evicted and "c" moves to the front.
     */
    fun addSearchHistory(query: String) {
        if (query.trim().isEmpty()) {
            return
        }
        // Removing before the size check keeps a repeated query from pushing out the oldest entry.
        searchHistory.remove(query)
        if (searchHistory.size >= SEARCH_HISTORY_STORE_MAX) {
            searchHistory.removeAt(searchHistory.size - 1)
        }
        searchHistory.add(0, query)
        // This overwrites the stored list with the in-memory one, so history saved earlier is lost
        // if loadSearchHistory has not filled the list yet.
        kvStore.putList(SEARCH_HISTORY_KEY, searchHistory)
    }

    /**
     * Replaces the in-memory history with the stored list and returns that same stored list.
     */
    fun loadSearchHistory(): List<String> {
        val history = kvStore.getList(SEARCH_HISTORY_KEY, object : TypeToken<ArrayList<String>>() {})
        searchHistory.clear()
        searchHistory.addAll(history)
        return history
    }

    fun clearSearchHistory() {
        searchHistory.clear()
        kvStore.remove(SEARCH_HISTORY_KEY)
    }

    /**
     * Runs on limitScheduler. On success it posts the tracks, any best-match artists and the next
     * cursor with the response's log id. On failure it posts null lists with hasMore true and the
     * cursor that was passed in, so the caller can request the same page again.
     */
    fun searchTracks(query: String, cursor: String, searchId: String): Request<TrackResult> {
        val req = Request<TrackResult>()
        searchApi.getSearchTracks(query, cursor, searchId)
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe(Consumer {
                val logId = it.statusInfo.logId
                val tracks = it.tracks.map { trackInfo ->
                    Track().also { track ->
                        track.fillFromTrackInfo(trackInfo)
                    }
                }

                // save content to database asynchronously
                Observable.fromCallable(Callable {
                    // This database write is fire-and-forget on the io scheduler. The posted
                    // result does not wait for it, and its outcome is ignored.
                    saveTrackInfos(it.tracks)
                }).subscribeOn(ThreadPools.ioScheduler).subscribe()

                req.postResultWithLogId(
                    TrackResult(
                        ArrayList(tracks),
                        it.bestMatchArtists.takeIf { artists -> artists.isNotEmpty() }
                            ?.map { artistInfo ->
                                ArtistEntity().also { artist ->
                                    artist.bindArtistInfo(artistInfo)
                                }
                            } as ArrayList<ArtistEntity>?,
                        it.hasMore,
                        it.cursor), logId)
            }, Consumer {
                req.postException(TrackResult(null, null, true, cursor), it)
            })

        return req
    }

    /**
     * Has no subscribeOn, so it runs on whatever scheduler the API observable already uses. On
     * failure it still posts success with an OK error code, the incoming cursor and hasMore true,
     * and leaves data unset. Callers therefore see the same shape as an empty page that can be
     * retried.
     */
    fun searchAlbums(query: String, cursor: String, searchId: String): Request<ListResource<AlbumEntity>> {
        val req = Request<ListResource<AlbumEntity>>()
        val listResource = ListResource<AlbumEntity>()

        searchApi.getSearchAlbums(query, cursor, searchId)
            .subscribe(Consumer {
                val logId = it.statusInfo.logId
                listResource.logId = logId
                listResource.data = it.albums.map { albumInfo ->
                    AlbumEntity().also { album ->
                        album.updateFromAlbumInfo(albumInfo, albumInfo.shareUrl)
                    }
                }
                listResource.cursor = it.cursor
                listResource.hasMore = it.hasMore
                listResource.errorCode = ErrorCode.getOk()
                req.postResultWithLogId(listResource, logId)
            }, Consumer {
                listResource.cursor = cursor
                listResource.hasMore = true
                listResource.errorCode = ErrorCode.getOk()
                req.postSuccess(listResource)
            })

        return req
    }

    /**
     * Same flow and failure handling as searchAlbums, applied to artists bound through
     * bindArtistInfo.
     */
    fun searchArtists(query: String, cursor: String, searchId: String): Request<ListResource<ArtistEntity>> {
        val req = Request<ListResource<ArtistEntity>>()
        val listResource = ListResource<ArtistEntity>()

        searchApi.getSearchArtists(query, cursor, searchId)
            .subscribe(Consumer {
                val logId = it.statusInfo.logId
                listResource.logId = logId
                listResource.data = it.artists.map { artistInfo ->
                    ArtistEntity().also { artist ->
                        artist.bindArtistInfo(artistInfo)
                    }
                }
                listResource.cursor = it.cursor
                listResource.hasMore = it.hasMore
                listResource.errorCode = ErrorCode.getOk()
                req.postResultWithLogId(listResource, logId)
            }, Consumer {
                listResource.cursor = cursor
                listResource.hasMore = true
                listResource.errorCode = ErrorCode.getOk()
                req.postSuccess(listResource)
            })

        return req
    }

    /**
     * Same flow and failure handling as searchAlbums, applied to playlists.
     */
    fun searchPlaylists(query: String, cursor: String, searchId: String): Request<ListResource<PlaylistEntity>> {
        val req = Request<ListResource<PlaylistEntity>>()
        val listResource = ListResource<PlaylistEntity>()

        searchApi.getSearchPlaylists(query, cursor, searchId)
            .subscribe(Consumer {
                val logId = it.statusInfo.logId
                // Here the log id goes on the Request itself rather than on the ListResource,
                // unlike the other list searches.
                req.logId = logId
                listResource.data = it.playlists.map { playlistInfo ->
                    PlaylistEntity().also { playlist ->
                        playlist.updateFromPlaylistInfo(playlistInfo, playlistInfo.shareUrl)
                    }
                }
                listResource.cursor = it.cursor
                listResource.hasMore = it.hasMore
                listResource.errorCode = ErrorCode.getOk()
                req.postResultWithLogId(listResource, logId)
            }, Consumer {
                listResource.cursor = cursor
                listResource.hasMore = true
                listResource.errorCode = ErrorCode.getOk()
                req.postSuccess(listResource)
            })

        return req
    }

    /**
     * Same flow and failure handling as searchAlbums, applied to users built with
     * updateFromUserInfo.
     */
    fun searchUsers(query: String, cursor: String, searchId: String): Request<ListResource<User>> {
        val req = Request<ListResource<User>>()
        val listResource = ListResource<User>()

        searchApi.getSearchUser(query, cursor, searchId)
            .subscribe(Consumer {
                val logId = it.statusInfo.logId
                listResource.logId = logId
                listResource.data = it.users.map { userInfo ->
                    User().also { user ->
                        user.updateFromUserInfo(userInfo)
                    }
                }
                listResource.cursor = it.cursor
                listResource.hasMore = it.hasMore
                listResource.errorCode = ErrorCode.getOk()
                req.postResultWithLogId(listResource, logId)
            }, Consumer {
                listResource.cursor = cursor
                listResource.hasMore = true
                listResource.errorCode = ErrorCode.getOk()
                req.postSuccess(listResource)
            })

        return req
    }

    /**
     * Builds suggestions with up to two matching history entries first, followed by the server
     * suggestions. The history match is a case-sensitive substring test. Example: with history
     * [rock, rock ballad, jazz rock] and query "rock", all three match but only "rock" and "rock
     * ballad" are kept. zip waits for both sources, so if the online call fails, nothing is ever
     * posted to the Request.
     */
    fun searchSuggestions(query: String): Request<ListResource<SugInfo>> {
        // local history suggestion items
        val searchHistorySuggestions = Observable.fromIterable(searchHistory)
                .filter { it.contains(query) }
                .map {
                    SugInfo().also { sugInfo ->
                        sugInfo.suggestion = it
                        sugInfo.type = "history"
                        sugInfo.sugId = ""
                    }
                }
                .reduce(ArrayList<SugInfo>()) { list, item ->
                    // maximum retrieve 2 history search items
                    if (list.size < 2) {
                        list.add(item)
                    }
                    return@reduce list
                }
                .toObservable()

        val req = Request<ListResource<SugInfo>>()
        val listResource = ListResource<SugInfo>()

        // online suggestion items
        val onlineSuggestions: Observable<SuggestionResponse> =
            searchApi.getSuggestion(query).subscribeOn(ThreadPools.limitScheduler)

        // merge all suggestion items
        Observable.zip(searchHistorySuggestions, onlineSuggestions, BiFunction<ArrayList<SugInfo>, SuggestionResponse, ArrayList<SugInfo>> { items, res ->
            items.also {
                // The server suggestions are appended into the list that reduce produced, so the
                // history items stay at the front.
                items.addAll(res.sugs)
            }
        }).subscribeOn(ThreadPools.limitScheduler)
                .subscribe(Consumer {
                    listResource.data = it
                    req.postSuccess(listResource)
                }, Consumer {
                    // currently ignore any react error
                })

        return req
    }

    /**
     * Builds one AllResult from a combined response. Top results are parsed from JSON by their
     * type tag, and each category list is converted into entities. Every hasMore flag is copied
     * over, the tracks are saved to the database in the background, and the result is posted with
     * the log id. On failure it posts null together with the exception.
     */
    fun searchAll(query: String, searchId: String): Request<AllResult> {
        val req = Request<AllResult>()
        searchApi.getSearchAll(query, searchId)
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe(Consumer {
                val allResult = AllResult()
                // top items
                it.topResults.forEach { resItem ->
                    val itemClz: Class<*>? = when (resItem.type) {
                        "artist" -> ArtistInfo::class.java
                        "user" -> UserInfo::class.java
                        "album" -> AlbumInfo::class.java
                        "genre" -> FeedChannel::class.java
                        "track" -> TrackInfo::class.java
                        "playlist" -> PlaylistInfo::class.java
                        else -> null
                    }
                    if (itemClz != null) {
                        // Items whose payload parses to null are dropped, so topItems can be
                        // shorter than topResults.
                        val obj = CommonUtil.fromJson(resItem.payload, itemClz) as BaseInfo?
                        if (obj != null) {
                            allResult.topItems.add(obj)
                        }
                    }
                }

                // album items
                if (!it.albums.albums.isEmpty()) {
                    it.albums.albums.forEach { albumInfo ->
                        allResult.albums.add(AlbumEntity().also { album ->
                            album.updateFromAlbumInfo(albumInfo, albumInfo.shareUrl)
                        })
                    }
                }

                // artist items
                if (!it.artists.artists.isEmpty()) {
                    it.artists.artists.forEach { artistInfo ->
                        allResult.artists.add(ArtistEntity().also { artist ->
                            artist.bindArtistInfo(artistInfo)
                        })
                    }
                }

                // track items
                if (!it.tracks.tracks.isEmpty()) {
                    it.tracks.tracks.forEach { trackInfo ->
                        allResult.tracks.add(Track().also { track ->
                            track.fillFromTrackInfo(trackInfo)
                        })
                    }

                    // save content to database asynchronously
                    Observable.fromCallable(Callable {
                        saveTrackInfos(it.tracks.tracks)
                    }).subscribeOn(ThreadPools.ioScheduler).subscribe()
                }

                // playlist items
                if (!it.playlists.playlists.isEmpty()) {
                    it.playlists.playlists.forEach { playlistInfo ->
                        allResult.playlists.add(PlaylistEntity().also { playlist ->
                            playlist.updateFromPlaylistInfo(playlistInfo, playlistInfo.shareUrl)
                        })
                    }
                }

                // user items
                if (!it.users.users.isEmpty()) {
                    // Here `it` is each UserInfo, shadowing the outer response `it`.
                    it.users.users.forEach {
                        allResult.users.add(User().also { user ->
                            user.updateFromUserInfo(it)
                        })
                    }
                }

                // These flags are copied even when the matching list is empty, so "more" can be
                // true with nothing shown yet.
                allResult.hasMoreAlbums = it.albums.hasMore
                allResult.hasMoreUsers = it.users.hasMore
                allResult.hasMoreArtists = it.artists.hasMore
                allResult.hasMorePlaylists = it.playlists.hasMore
                allResult.hasMoreTracks = it.tracks.hasMore

                req.postResultWithLogId(allResult, it.statusInfo.logId)
            }, Consumer {
                req.postException(null, it)
            })

        return req
    }

    /**
     * Returns the hot words last cached by fetchHotWords, read only from local storage.
     */
    fun loadHotWords(): List<String> {
        return kvStore.getList(SEARCH_HOT_WORDS_KEY, object : TypeToken<ArrayList<String>>() {})
    }

    /**
     * Fetches hot words, keeps their keywords in server order, and overwrites the cached list. It
     * returns the Disposable so the caller can cancel the fetch. On error the previous cached list
     * stays in place.
     */
    fun fetchHotWords(): Disposable {
        return searchApi.getHotWords()
                .map {
                    ArrayList<String>().apply {
                        for (hotSearch in it.hotSearches) {
                            add(hotSearch.keyword)
                        }
                    }
                }
                .subscribeOn(ThreadPools.limitScheduler)
                .subscribe(Consumer {
                    kvStore.putList(SEARCH_HOT_WORDS_KEY, it)
                }, Consumer {
                    // ignore error silently currently
                })
    }

}
