/*
 * Serves the signed-in user's music library: collected and recently played tracks, artists, albums
 * and playlists, plus the activity feed. Each loader builds an RxJava chain that starts from a
 * local source, either the LiveDataCache group if one is set or a DAO query. It then continues
 * with that local list or with a server call, whose results are saved as entities plus
 * GroupUserLink rows (linkType 0 track, 1 artist, 2 album, 3 playlist; groupType is the collection
 * or recently played kind). The final list is pushed back into LiveDataCache and delivered through
 * a Request that the caller receives at once and that is filled later. Most write paths also call
 * updateUserField, so the user's summary counts follow the new list sizes.
 */
package com.aldenor.android.bach.common.repository

import android.arch.lifecycle.MutableLiveData
import com.aldenor.android.account.AccountManager
import com.aldenor.android.account.ChangeType
import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.common.LiveDataCache
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.GroupUserLink
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.db.User
import com.aldenor.android.db.UserActivity
import com.aldenor.android.net.mymusic.AccountApi
import com.aldenor.android.common.kv.KVStorages
import com.aldenor.android.common.arch.ListResource
import com.aldenor.android.common.arch.CursorDataWrapper
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.db.ArtistEntity
import com.bytedance.common.utility.DebugLogger
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import java.util.ArrayList

/**
 * 我的音乐数据中心
 * 本地优先获取数据，需要时再从服务器刷新数据
 */
class AccountRepository : BaseRepository() {
    /**
     * Holds the name of the key-value storage used for the recently played grouping preference.
     */
    companion object {
        private const val KV_NAME = "account_kv_storage"
    }

    /**
     * One API client per repository instance; every server call below goes through it.
     */
    private val accountApi = ApiFactory.create(AccountApi::class.java)

    /**
     * Lazy, so the storage is opened only on the first get or set of the recently played group
     * type.
     */
    private val kvStorage by lazy { KVStorages.openStorage(KV_NAME, 0) }

    /**
     * 保存User数据到内存和数据库
     * 内存保留tags数据
     */
    fun cacheUser(uid: String, user: User): User {
        // The database write runs on its own new thread and is not awaited, so the in-memory
        // update below can land before the row is saved.
        Thread(Runnable {
            accessor.userDao().saveUser(user)
        }).start()
        // Carries over tags from the user already in memory, because the incoming user object is
        // stored with the previous tags rather than its own. MutableLiveData.value must be set on
        // the main thread, so callers must call cacheUser from there.
        getUserLiveData(uid).let { liveUser ->
            val current = liveUser.value
            if (current != null) {
                user.tags = current.tags
            }
            liveUser.value = user
        }
        return user
    }

    /**
     * 返回当前用户的LiveData，id不一致时重新加载User
     */
    fun getUserLiveData2(id: String): MutableLiveData<User> {
        // Always hands back AccountManager's single current-user LiveData, whatever id is asked
        // for, so every caller shares one object.
        val liveData = AccountManager.currentUserState
        val user = liveData.value

        // A reload is started only when no user is loaded or the loaded user has a different id.
        // Otherwise the existing LiveData is returned untouched.
        if (user == null || user.userId != id) {
            User().userId = id
            // The loaded user is written into the shared LiveData later, so the returned LiveData
            // may still hold the old or null value right after this call.
            loadUserWithPlaylists(id).subscribe {
                liveData.value = it
            }
        }
        return liveData
    }

    /**
     * 更新内存中User的汇总数据
     * @param type 收藏:0, 最近播放:1
     * @param op track:0, artist:1, album:2, playlist:3
     */
    private fun updateUserField(uid: String, type: Int, op: Int, value: Int) {
        // Going through getUserLiveData2 means a count update for a uid other than the current
        // user's starts a user reload.
        val liveUser = getUserLiveData2(uid)
        // When no user is loaded, nothing is changed or posted.
        liveUser.value?.let {
            // op picks the entity kind and type picks collection (0) or recently played (1). For
            // example, updateUserField(uid, 1, 3, 12) sets countRecentPlayedPlaylists to 12. A
            // pair with no matching field, such as op 1 with type 1, changes nothing but still
            // reposts the user.
            when (op) {
                0 -> {
                    when (type) {
                        0 -> it.countTrackCollection = value
                        1 -> it.countRecentlyPlayed = value
                    }
                }
                1 -> {
                    when (type) {
                        0 -> it.countArtistCollection = value
                    }
                }
                2 -> {
                    // 收藏一定为0， 最近播放有可能为1
                    when(type) {
                        0 -> it.countAlbumCollection = value
                        1 -> it.countRecentPlayedAlbums = value
                    }
                }
                3 -> {
                    when (type) {
                        0 -> it.countPlaylistCollection = value
                        1 -> it.countRecentPlayedPlaylists = value
                    }
                }
            }
            // Setting the value again lets observers see the changed counts (posted: the loaders call this from
            // their worker threads).
            liveUser.postValue(it)
        }
    }

    /**
     * 添加Track到最近播放
     */
    fun addTrackToRecentlyPlayed(uid: String, track: Track): Request<Track> {
        // The Request is returned at once and completed when the server call and local bookkeeping
        // finish.
        var request: Request<Track> = Request()
        // The map step runs only after the server accepts the add, so the local link and list
        // change only on success.
        accountApi.addTrackToRecentlyPlayed(track.trackId)
            .map {
                val trackLink = GroupUserLink()
                trackLink.groupId = track.trackId
                // The link is keyed by the session key, not by the uid parameter.
                trackLink.userId = AccountManager.getSessionKey()
                // linkType 0 (track) with groupType 1 (recently played) matches the link rows that
                // loadTrackList writes for type 1.
                trackLink.linkType = 0
                trackLink.groupType = 1
                trackLink.createTime = System.currentTimeMillis()
                accessor.trackDao().insertLink(trackLink)

                // Rebuilds the list with this track moved to the front and no duplicate. For
                // example, cached [A, B, C] plus B gives [B, A, C], and an empty cache gives [B].
                var list = ArrayList<Track>()
                var tracks: ArrayList<Track>? = LiveDataCache.getTracks().value
                tracks?.forEach {
                    if (it.trackId != track.trackId) {
                        list.add(it)
                    }
                }
                list.add(0, track)
                // The recently played track count becomes the size of the rebuilt list.
                updateUserField(uid, 1, 0, list.size)
                list
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe ({ list ->
                LiveDataCache.getTracks().value = list
                request.postSuccess(track)
            }, {
                // Any error, including a failing link insert inside map, reaches the Request with
                // null data.
                request.postException(null, it)
            }).let {
                // Hands the subscription to the Request, which keeps it.
                request.logDisposable(it)
            }
        return request
    }

    /**
     * 添加Album到最近播放
     */
    fun addAlbumToRecentlyPlayed(uid: String, album: AlbumEntity): Request<AlbumEntity> {
        // Follows the same steps as addTrackToRecentlyPlayed, applied to albums and the album list
        // in LiveDataCache.
        var request: Request<AlbumEntity> = Request()
        accountApi.addAlbumToRecentlyPlayed(album.albumId)
            .map {
                val albumLink = GroupUserLink()
                albumLink.groupId = album.albumId
                albumLink.userId = AccountManager.getSessionKey()
                // linkType 2 marks an album link, with groupType 1 for recently played.
                albumLink.linkType = 2
                albumLink.groupType = 1
                albumLink.createTime = System.currentTimeMillis()
                accessor.albumDao().insertLink(albumLink)

                var list = ArrayList<AlbumEntity>()
                var albums: ArrayList<AlbumEntity>? = LiveDataCache.getAlbums().value
                albums?.forEach {
                    if (it.albumId != album.albumId) {
                        list.add(it)
                    }
                }
                // The album moves to the front with its older entry dropped, so re-adding the
                // first album leaves the order unchanged.
                list.add(0, album)
                updateUserField(uid, 1, 2, list.size)
                list
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe ({ list ->
                LiveDataCache.getAlbums().value = list
                request.postSuccess(album)
            }, {
                request.postException(null, it)
            }).let {
                request.logDisposable(it)
            }
        return request
    }

    /**
     * 添加Playlist到最近播放
     */
    fun addPlaylistToRecentlyPlayed(uid: String, playlist: PlaylistEntity): Request<PlaylistEntity> {
        // Follows the same steps as addTrackToRecentlyPlayed, applied to playlists.
        var request: Request<PlaylistEntity> = Request()
        accountApi.addPlaylistToRecentlyPlayed(playlist.playlistId)
            .map {
                val playlistLink = GroupUserLink()
                playlistLink.groupId = playlist.playlistId
                playlistLink.userId = AccountManager.getSessionKey()
                // linkType 3 marks a playlist link, with groupType 1 for recently played.
                playlistLink.linkType = 3
                playlistLink.groupType = 1
                playlistLink.createTime = System.currentTimeMillis()
                accessor.playlistDao().insertLink(playlistLink)

                var list = ArrayList<PlaylistEntity>()
                var albums: ArrayList<PlaylistEntity>? = LiveDataCache.getPlaylists().value
                albums?.forEach {
                    if (it.playlistId != playlist.playlistId) {
                        list.add(it)
                    }
                }
                list.add(0, playlist)
                updateUserField(uid, 1, 3, list.size)
                list
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe ({ list ->
                LiveDataCache.getPlaylists().value = list
                request.postSuccess(playlist)
            }, {
                request.postException(null, it)
            }).let {
                request.logDisposable(it)
            }
        return request
    }

    /**
     * type 0 loads collected tracks and type 1 loads recently played tracks. Local data is pushed
     * into the cache first, and the server is asked only when the local list looks stale.
     */
    fun loadTrackList(uid: String, refresh: Boolean, type: Int): Request<List<Track>> {
        var request: Request<List<Track>> = Request()

        // The user is fetched first so that its stored counts can be compared against the local
        // list size.
        loadUserWithPlaylists(uid).flatMap { user: User ->
            val cachedTracks = LiveDataCache.getTrackGroup(uid, type).value
            // With no cached group, up to 200 linked tracks are read from the database, and each
            // is filled with its album and artists.
            var localObservable: Observable<List<Track>> = if (cachedTracks == null) {
                // toSingle(ArrayList()) turns an empty query result into an empty list so the
                // chain still continues.
                accessor.trackDao().getLinkedTracks(uid, type, 200).toSingle(ArrayList()).map { tracks: List<Track> ->
                    tracks.forEach {
                        fillTrackDetails(it)
                    }
                    tracks
                }.toObservable()
            } else {
                Observable.just(cachedTracks)
            }

            // Any type other than 0 or 1 gives a count of 0.
            val realCount = when (type) {
                0 -> user.countTrackCollection
                1 -> user.countRecentlyPlayed
                else -> 0
            }

            // An unsupported type throws inside flatMap, so the error reaches the Request through
            // its error callback.
            val serverObservable = when (type) {
                0 -> accountApi.loadFavoriteTrackList()
                1 -> accountApi.recentlyPlayed()
                else -> throw IllegalArgumentException("not support type")
            }
            localObservable.flatMap { tracks ->
                val need_update: Boolean = when {
                    // A fetch happens when the count differs, on refresh, or when the list is
                    // empty. For example, a count of 25 with 20 local tracks fetches. Because the
                    // database read is capped at 200, a count above 200 never matches a freshly
                    // read list.
                    realCount != tracks.size || refresh || tracks.isEmpty() -> true
                    else -> false
                }
                DebugLogger.debug(modelName, "realCount: ${realCount}, count:${tracks.size}, refresh:${refresh}, empty: ${tracks.isEmpty()}")
                // Local tracks are shown right away, even when a server fetch follows.
                if (tracks.isNotEmpty()) {
                    LiveDataCache.updateTrackGroup(uid, type, tracks)
                }

                if (need_update) {
                    // Both the request and the database work in map run on limitScheduler.
                    serverObservable.subscribeOn(ThreadPools.limitScheduler)
                        .observeOn(ThreadPools.limitScheduler)
                        .map {
                            if (refresh) {
                                // On refresh, the old links of this type are removed first, so
                                // items gone from the server disappear. Without refresh, the new
                                // links are added next to the old ones.
                                accessor.trackDao().deleteLinksByType(uid, type)
                            }
                            // createTime依次递减，保持服务端返回的顺序
                            var tracks = ArrayList<Track>()
                            var links = ArrayList<GroupUserLink>()
                            // With a start time T, the links get T, T-1, T-2 and so on, so sorting
                            // by createTime descending returns the server order.
                            var baseTime = System.currentTimeMillis()
                            it.tracks.forEach {
                                // saveTrackInfo stores the server track and gives back the Track
                                // that is kept in the list.
                                val track = saveTrackInfo(it)
                                tracks.add(track)

                                val trackLink = GroupUserLink()
                                trackLink.groupId = track.trackId
                                trackLink.userId = uid
                                trackLink.linkType = 0
                                trackLink.groupType = type
                                trackLink.createTime = baseTime--
                                links.add(trackLink)
                            }
                            // The count becomes the size of the server list.
                            updateUserField(uid, type, 0, tracks.size)
                            // 保存所有links
                            accessor.trackDao().insertLinkList(links)
                            tracks
                        }
                } else {
                    Observable.just(tracks)
                }
            }
        }
        .subscribe({
            // 实时更新内存数据
            LiveDataCache.updateTrackGroup(uid, type, it)
            // Both the local-only path and the server path end here with the list that was shown.
            request.postSuccess(it)
        }, {
            request.postException(null, it)
        }).let {
            request.logDisposable(it)
        }

        return request
    }

    /**
     * 获取Artists列表
     */
    fun loadArtistList(uid: String, refresh: Boolean): Request<ArrayList<ArtistEntity>> {
        // 优先获取本地数据
        val cachedArtists = LiveDataCache.getArtists().value
        // The in-memory artist list comes first, and the database is queried only when it is
        // unset.
        var localObservable: Observable<List<ArtistEntity>> = if (cachedArtists == null) {
            // map { it } only widens the element type to match localObservable.
            accessor.artistDao().getArtists(uid).toSingle(ArrayList()).map { it }.toObservable()
        } else {
            Observable.just(cachedArtists)
        }
        var request: Request<ArrayList<ArtistEntity>> = Request()
        localObservable.flatMap { items ->
            if (items.isNotEmpty()) {
                LiveDataCache.getArtists().a(ArrayList(items))
            }

            // Unlike the track loader, no count is compared: the server is asked only on refresh
            // or when the local list is empty.
            if (refresh || items.isEmpty()) {
                accountApi.artistList().map {
                    var artists = ArrayList<ArtistEntity>()
                    var links = ArrayList<GroupUserLink>()
                    if (refresh) {
                        // On refresh, the stored artists for the uid are deleted before the server
                        // list is saved.
                        accessor.artistDao().deleteArtistsByUid(uid)
                    }
                    // 按从新到老的时间排列
                    var baseTime = System.currentTimeMillis()
                    it.artists.forEach {
                        val artist = ArtistEntity()
                        artist.bindArtistInfo(it)
                        artists.add(artist)

                        // Artist links always use groupType 0 (collection), since artists have no
                        // recently played list here.
                        val artistLink = GroupUserLink()
                        artistLink.groupId = it.id
                        artistLink.userId = uid
                        artistLink.linkType = 1
                        artistLink.groupType = 0
                        artistLink.createTime = baseTime--
                        links.add(artistLink)
                    }
                    // 保存数据
                    saveArtists(artists)
                    // Links are inserted after the entities are saved.
                    accessor.artistDao().insertLinkList(links)

                    // 实时更新内存数据
                    LiveDataCache.getArtists().a(artists)
                    // 更新Artist数量
                    updateUserField(uid, 0, 1, artists.size)
                    artists
                }
            } else {
                // Copies the list into an ArrayList to match the Request's element type.
                Observable.just(ArrayList(items))
            }
        }.subscribeOn(ThreadPools.limitScheduler)
        .subscribe({ list ->
            request.postSuccess(list)
        }, {
            request.postException(null, it)
        }).let {
            request.logDisposable(it)
        }

        return request
    }

    /**
     * type 0 loads collected albums and type 1 loads recently played albums, following the same
     * local-first pattern.
     */
    fun loadAlbumList(uid: String, refresh: Boolean, type: Int): Request<ArrayList<AlbumEntity>> {
        // 优先获取本地数据
        val cachedAlbums = LiveDataCache.getAlbumGroup(uid, type).value
        val localObservable: Observable<List<AlbumEntity>> = if (cachedAlbums == null) {
            // Albums read from the database are completed with fillAlbumInfo before use.
            accessor.albumDao().observeUserAlbums(uid, type).toSingle(ArrayList()).map { albums: List<AlbumEntity> ->
                albums.forEach {
                    fillAlbumInfo(it)
                }
                albums
            }.toObservable()
        } else {
            Observable.just(cachedAlbums)
        }

        var request: Request<ArrayList<AlbumEntity>> = Request()
        // This when runs directly in loadAlbumList, so an unsupported type throws to the caller
        // before any Request is returned.
        val serverObservable = when (type) {
            0 -> accountApi.loadFavoriteAlbums()
            1 -> accountApi.loadRecentlyPlayedAlbum()
            else -> throw IllegalArgumentException("not support type")
        }

        localObservable.flatMap { albums ->
            if (albums.isNotEmpty()) {
                LiveDataCache.updateAlbumGroup(uid, type, albums)
            }

            // The server is asked only on refresh or when no local albums exist.
            if (refresh || albums.isEmpty()) {
                serverObservable.map {
                    var albums = ArrayList<AlbumEntity>()
                    var links = ArrayList<GroupUserLink>()
                    // 按从新到老的时间排列
                    var baseTime = System.currentTimeMillis()
                    it.albums.forEach {
                        val album = AlbumEntity()
                        // Each entity is built from the server album info and its shareUrl.
                        album.updateFromAlbumInfo(it, it.shareUrl)
                        albums.add(album)

                        val artistLink = GroupUserLink()
                        artistLink.groupId = it.id
                        artistLink.userId = uid
                        artistLink.linkType = 2
                        artistLink.groupType = type
                        artistLink.createTime = baseTime--
                        links.add(artistLink)
                    }
                    // 保存数据
                    saveAlbums(albums)
                    // On refresh, the old links are deleted after the albums are saved but before
                    // the new links are inserted.
                    if (refresh) {
                        accessor.albumDao().deleteUserLinks(uid, type)
                    }
                    accessor.albumDao().insertLinkList(links)
                    // The count becomes the number of albums the server returned.
                    updateUserField(uid, type, 2, albums.size)
                    albums
                }
            } else {
                Observable.just(ArrayList(albums))
            }
        }.subscribeOn(ThreadPools.limitScheduler)
        .subscribe({
            // The cache group ends up with whichever list was delivered, local or server.
            LiveDataCache.updateAlbumGroup(uid, type, it)
            request.postSuccess(it)
        }, {
            request.postException(null, it)
        }).let {
            request.logDisposable(it)
        }

        return request
    }

    /**
     * 获取播放列表
     * @param cursor    分页必传
     */
    fun loadPlaylistList(uid: String, refresh: Boolean, cursor: String, type: Int): Request<ListResource<PlaylistEntity>> {
        // type 0 loads collected playlists page by page using the cursor, and type 1 loads
        // recently played playlists.
        var request: Request<ListResource<PlaylistEntity>> = Request()
        // 优先获取本地数据
        val liveData = LiveDataCache.getPlaylistGroup(uid, type)
        val cachedPlaylists = liveData.value
        var localObservable: Observable<List<PlaylistEntity>> = if (cachedPlaylists == null) {
            accessor.playlistDao().findByUserAndLinkType(uid, type).toSingle(ArrayList()).map { items: List<PlaylistEntity> ->
                items.forEach {
                    fillPlaylistInfo(it)
                }
                items
            }.toObservable()
        } else {
            Observable.just(cachedPlaylists)
        }

        // f starts from the cached list with refreshing set to true and hasMore set to true. Only
        // the server path overwrites these values, so a local-only result keeps them.
        val f = ListResource<PlaylistEntity>(cachedPlaylists).apply {
            this.cursor = cursor
            this.totalNum = cachedPlaylists?.size ?: 0
            this.refreshing = true
            this.hasMore = true
        }
        // 获取服务器数据
        val serverObservable: Observable<List<PlaylistEntity>> = when (type) {
            // Only the collection request passes the cursor; the recently played request has no
            // paging argument.
            0 -> accountApi.loadFavoritePlaylist(cursor)
            1 -> accountApi.loadRecentlyPlayedPlaylist()
            else -> throw IllegalArgumentException("not support type")
        }.map {
            var playlists = ArrayList<PlaylistEntity>()
            var links = ArrayList<GroupUserLink>()
            // createTime依次递减，保持服务端返回的顺序
            var baseTime = System.currentTimeMillis()
            it.playlists.forEach {
                val playlist = PlaylistEntity()
                playlist.updateFromPlaylistInfo(it, it.shareUrl)
                playlists.add(playlist)

                val playlistLink = GroupUserLink()
                playlistLink.groupId = it.id
                playlistLink.userId = uid
                playlistLink.linkType = 3
                playlistLink.groupType = type
                playlistLink.createTime = baseTime--
                links.add(playlistLink)
            }
            // 保存数据
            savePlaylists(playlists)

            // On refresh, the merge starts from an empty list. Otherwise the new page is appended
            // to the cached group, skipping playlists that contains() already finds there.
            var needUpdate: ArrayList<PlaylistEntity>
            if (refresh) {
                accessor.playlistDao().deleteUserLinks(uid, type)
                needUpdate = ArrayList<PlaylistEntity>()
            } else {
                needUpdate = liveData.value ?: ArrayList<PlaylistEntity>()
            }

            playlists.forEach {
                if (!needUpdate.contains(it))
                    needUpdate.add(it)
            }
            // 保存所有links
            accessor.playlistDao().insertLinkList(links)
            // 更新数据
            LiveDataCache.updatePlaylistGroup(uid, type, needUpdate)
            // Unlike the other loaders, the count here uses the server's totalNum rather than the
            // size of the received page.
            updateUserField(uid, type, 3, it.totalNum)

            f.cursor = cursor
            f.totalNum = it.totalNum
            f.refreshing = false
            f.hasMore = it.hasMore
            // Only the new page is emitted into f.list, while the cache group holds the merged
            // list.
            playlists
        }

        localObservable.flatMap { localData ->
            if (localData.isNotEmpty()) {
                LiveDataCache.updatePlaylistGroup(uid, type, localData)
            }
            // Both a refresh and an empty local list go to the server.
            if (refresh || localData.isEmpty()) {
                serverObservable
            } else {
                // refresh 会走服务器
                Observable.just(localData)
            }
        }.subscribeOn(ThreadPools.limitScheduler)
        .subscribe({
            // 实时更新内存数据
            f.list = it
            request.postSuccess(f)
        }, {
            request.postException(null, it)
        }).let {
            request.logDisposable(it)
        }
        return request
    }

    /**
     * 分页获取
     */
    fun getActivities(maxCursor: String): Request<CursorDataWrapper<List<UserActivity>>> {
        // Each call returns a new Request holding one page of activities.
        var activitiesLiveData = Request<CursorDataWrapper<List<UserActivity>>>()
        (if (maxCursor.isEmpty()) {
            accountApi.getActivities()
        } else {
            accountApi.getActivities(maxCursor)
        }).map {
            // The server log id is stored on the Request before the result is posted.
            activitiesLiveData.logId = it.statusInfo.logId
            val activities = ArrayList<UserActivity>()
            it.activities.forEach {
                activities.add(it.toUserActivity())
            }
            // Wraps the converted activities together with the server's max_cursor, which the
            // caller passes back to get the next page.
            CursorDataWrapper<List<UserActivity>>(activities, it.max_cursor)
        }.subscribeOn(ThreadPools.limitScheduler)
            .subscribe({ data ->
                activitiesLiveData.postSuccess(data)
            }, {
                activitiesLiveData.postException(null, it)
            }).let {
                activitiesLiveData.logDisposable(it)
            }
        return activitiesLiveData
    }

    /**
     * 删除Activity
     */
    fun deleteActivity(activityId: String): Request<Boolean> {
        var deleteLiveData = Request<Boolean>()
        accountApi.deleteActivity(activityId)
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe({
                // Success posts true together with the server log id.
                deleteLiveData.postResultWithLogId(true, it.statusInfo.logId)
            }, {
                // Failure posts false together with the error.
                deleteLiveData.postException(false, it)
            }).let {
                deleteLiveData.logDisposable(it)
            }
        return deleteLiveData
    }

    // ##################Helper######################

    private fun fillTrackDetails(track: Track) {
        // blockingGet waits for the album read, so this method may only be called from a worker
        // thread, as the loaders do.
        track.albumInfo = accessor.albumDao().observeAlbum(track.albumId).blockingGet()
        val artists = accessor.artistDao().getTrackArtists(track.trackId)
        // Artists are appended, so filling the same Track twice lists its artists twice.
        track.artists.addAll(artists)
    }

    /**
     * 获取最近播放展示的分组类型
     */
    fun getRecentlyGroupType(): GroupType {
        // When nothing is stored yet, the Track label is used, so the track grouping is the
        // default.
        val label = kvStorage["account_last_recently", GroupType.Track.label]
        return GroupType.fromLabel(label)
    }

    /**
     * 设置最近播放展示的分组
     */
    fun setRecentlyGroupType(type: GroupType) {
        // The label written here is the one getRecentlyGroupType reads back through
        // GroupType.fromLabel.
        kvStorage.put("account_last_recently", type.label)
    }

    fun deleteTracksFromRecentlyPlayed(tracks: Collection<Track>): Request<Int> {
        // The ids are sent as one bracketed string, for example tracks t1 and t2 become "[t1,t2]".
        val trackIds = tracks.joinToString(",", "[", "]") { it.trackId }
        var deleteLiveData = Request<Int>()
        accountApi.deleteTrackFromRecentlyPlayed(trackIds)
            .map {
                // Local removal uses the session key as the uid, matching the links written by
                // addTrackToRecentlyPlayed.
                val uid = AccountManager.getSessionKey()
                val ids: List<String> = tracks.map { it.trackId }
                // Group 1 is the recently played track group filled by loadTrackList.
                val liveData = LiveDataCache.getTrackGroup(uid, 1)
                // Tracks are matched by Track equality, and the cached group is replaced only when
                // it already exists.
                val current = liveData.value?.filter {
                    !tracks.contains(it)
                }
                if (current != null) {
                    liveData.value = ArrayList(current)
                }
                // The value returned by deleteLinksByIds becomes the Int result of the Request.
                accessor.trackDao().deleteLinksByIds(uid, ids)
            }.subscribeOn(ThreadPools.limitScheduler)
            .subscribe({
                deleteLiveData.postSuccess(it)
            }, {
                // Failure posts 0 together with the error.
                deleteLiveData.postException(0, it)
            }).let {
                deleteLiveData.logDisposable(it)
            }
        return deleteLiveData
    }

    /**
     * 加载User和List数据
     */
    fun loadUserWithPlaylists(uid: String, difference: Boolean): Request<User> {
        // The uid "0" skips the server and uses an empty playlist list.
        val playlistsObservable = if (uid != "0") {
            accountApi.getAllPlaylist().map { result ->
                val playlists = ArrayList<PlaylistEntity>()
                result.playlists.forEach {
                    // Each server playlist updates the entity held in its per-playlist LiveData,
                    // or a new one, so existing observers of that playlist see the new fields.
                    val liveData = getPlaylistLiveData(it.id)
                    val entity: PlaylistEntity = liveData.value ?: PlaylistEntity()
                    entity.updateFromPlaylistInfo(it, it.shareUrl)
                    playlists.add(entity)
                    liveData.value = entity
                }

                playlists
            }
        } else {
            Observable.just(ArrayList<PlaylistEntity>())
        }

        var request = Request<User>()
        // zip waits for both the user and the playlist list, then combines them.
        Observable.zip(
            AccountManager.getUserObservable(),
            playlistsObservable,
            BiFunction { user: User, playlists: List<PlaylistEntity> ->
                accessor.playlistDao().deleteByOwnerId(user.userId)
                savePlaylists(playlists)
                // pendingTags is replaced, not merged, with the loaded playlists.
                user.pendingTags.clear()
                user.pendingTags.addAll(playlists)
                // send an update
                AccountManager.updateUser(user, ChangeType.UPDATE)
                user
            }).subscribeOn(ThreadPools.limitScheduler)
            .subscribe({
                request.postSuccess(it)
            }, {
                request.postException(null, it)
            }).let {
                request.logDisposable(it)
            }
        return request
    }

    /**
     * 加载User的Playlist数据
     */
    fun loadUserPlaylists(uid: String, cached: Boolean): Request<ListResource<PlaylistEntity>> {
        // The in-memory user's pendingTags are preferred. Only when no user or tags are in memory
        // is the database queried by owner.
        val userTags = getUserLiveData(uid).value?.pendingTags
        val localObservable: Maybe<List<PlaylistEntity>> = if (userTags == null) {
            accessor.playlistDao()
                .findByOwnerId(uid)
                .defaultIfEmpty(ArrayList<PlaylistEntity>())
        } else {
            Maybe.just(userTags)
        }

        var request: Request<ListResource<PlaylistEntity>> = Request()
        val liveData = ListResource<PlaylistEntity>()
        localObservable.flatMapObservable { tags ->
            // 如果已缓存，直接返回
            if (cached && tags.isNotEmpty()) {
                liveData.list = tags
                liveData.refreshing = true
                liveData.totalNum = tags.size
                liveData.hasMore = true
                Observable.just(tags)
            } else {
                // 缓存不存在，服务器获取
                accountApi.getAllPlaylist().map {
                    // Paging fields come from the server response only on this path.
                    liveData.totalNum = it.totalNum
                    liveData.refreshing = false
                    liveData.hasMore = it.hasMore
                    liveData.cursor = it.cursor

                    val playlists = ArrayList<PlaylistEntity>()
                    it.playlists.forEach {
                        // This inner liveData is the per-playlist LiveData. The liveData.list
                        // assignment after the loop refers to the outer ListResource.
                        val liveData = getPlaylistLiveData(it.id)
                        val entity: PlaylistEntity = liveData.value ?: PlaylistEntity()
                        entity.updateFromPlaylistInfo(it, it.shareUrl)
                        playlists.add(entity)
                        liveData.value = entity
                    }
                    // 更新Playlist数据
                    liveData.list = playlists
                    playlists
                }
            }
        }.subscribeOn(ThreadPools.limitScheduler)
        .subscribe({
            // The ListResource is posted rather than the emitted list; both paths fill its list
            // before this point.
            request.postSuccess(liveData)
        }, {
            request.postException(null, it)
        }).let {
            request.logDisposable(it)
        }

        return request
    }
}
