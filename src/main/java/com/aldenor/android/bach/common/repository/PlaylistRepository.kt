package com.aldenor.android.bach.common.repository

import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.db.toTrackInfo
import com.aldenor.android.bach.common.db.updateFrom
import com.aldenor.android.common.FileUtil
import com.aldenor.android.common.LiveDataCache
import com.aldenor.android.common.arch.PagedResource
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.executor.AppSchedulers
import com.aldenor.android.common.extensions.updateValue
import com.aldenor.android.common.net.RetrofitManager
import com.aldenor.android.db.Playlist
import com.aldenor.android.db.PlaylistTrackRelation
import com.aldenor.android.db.Track
import com.aldenor.android.db.User
import com.aldenor.android.net.playlist.PlaylistApi
import com.bytedance.common.utility.Logger
import io.reactivex.Maybe
import io.reactivex.Observable
import java.io.File

/**
 * Repository for playlist changes. Each call sends the request to PlaylistApi, writes the result
 * to the database and the cached LiveData, and reports the outcome through the returned Request.
 */
class PlaylistRepository : BaseRepository() {

    /**
     * Updates the playlist's name, description and visibility. When a cover file is given, the
     * cover is uploaded first and then the same update runs.
     */
    fun updatePlaylist(
        playlistId: String,
        file: File?,
        name: String,
        desc: String,
        isPublic: Boolean
    ): Request<Playlist> {
        val result = Request<Playlist>()
        val updateObservable = playlistApi
            .updatePlaylist(playlistId, name, desc, isPublic)
            .a { data ->
                val playlistLiveData = getPlaylistLiveData(playlistId)
                val playlist = playlistLiveData.a()
                if (playlist != null) {
                    Logger.d(
                        "Playlist",
                        "step1 ${data.hashCode()} ${playlist.urlCover.getImgUrl()}"
                    )
                    playlist.isPublic = isPublic
                    playlist.id = playlistId
                    playlist.ownerId = AccountManager.getAccountId()
                    playlist.name = name
                    playlist.description = desc
                    // Use seconds here.
                    playlist.updateTime = System.currentTimeMillis() / 1000
                    BaseRepository.playlistDao().save(playlist)
                }
                // The LiveData is read again instead of using the earlier value. If no playlist is
                // cached, a null is emitted, and the subscriber skips it.
                Observable.just(playlistLiveData.a())
            }
        var observable = updateObservable
        // The cover step ends with a placeholder value so that updateObservable can be chained
        // after it. The name and visibility update then runs only after the cover has been saved.
        if (file != null) {
            // upload the cover first, then run the playlist update
            observable = Observable.fromCallable { FileUtil.encode(file) }
                .a { encodedCover: String ->
                    playlistApi.uploadPlaylistCover(playlistId, encodedCover)
                }.a { data ->
                    getPlaylistLiveData(playlistId).a()?.let { playlist ->
                        playlist.urlCover = data.urlCover
                        Logger.d("Playlist", "step2 ${data.hashCode()} ${playlist.urlCover.getImgUrl()}")
                        BaseRepository.playlistDao().save(playlist)
                    }
                    Observable.just(false)
                }.a { _: Boolean -> updateObservable }
        }
        observable.b(AppSchedulers.io())
            .subscribe({
                // The result completes only when a cached playlist was emitted. Nothing here
                // completes it for a null emission.
                if (it != null) {
                    Logger.d("Playlist", "step3 ${it.hashCode()} ${it.urlCover.getImgUrl()}")
                    updateAccountPlaylist(it)
                    result.complete(it)
                }
            }, {
                result.fail(null, it)
            })
        return result
    }

    /**
     * Loads a playlist page. Cached or local data comes first, and the server is asked only when a
     * refresh is needed.
     */
    fun fetchPlaylistDetail(
        playlistId: String,
        cursor: Int,
        refresh: Boolean
    ): Request<PagedResource<Playlist>> {
        val result = Request<PagedResource<Playlist>>()
        val localDBPlaylistLiveData = getPlaylistLiveData(playlistId)
        val playlistData = localDBPlaylistLiveData.a()
        // An in-memory playlist skips the database read. If the database read fails or finds
        // nothing, an empty Playlist is used, and its empty id forces a server fetch.
        val observable = (if (playlistData != null) {
            Observable.just(playlistData)
        } else {
            getLocalPlaylistObservable(playlistId)
                .c { playlist ->
                    localDBPlaylistLiveData.a(playlist)
                    playlist
                }
                .d {
                    Logger.i(TAG, "load local data error", it)
                    Playlist()
                }
                .c(Playlist())
                .d()
        })
            // get local data first
            .a { oldPlaylist ->
                val resource = PagedResource<Playlist>(oldPlaylist)
                // Paging starts from the number of tracks already stored locally. For example, 20
                // of 50 tracks gives cursor 20 and hasMore = true.
                resource.cursor = oldPlaylist.tracks.size
                resource.hasMore = oldPlaylist.tracks.size < oldPlaylist.trackCount
                // 604800000 ms is 7 × 24 × 3600 × 1000, which is seven days. Older data counts as
                // expired.
                val pInfoExpired = System.currentTimeMillis() - oldPlaylist.updateTime > 604800000
                // The server is asked when the local copy is empty or was never fetched, when the
                // caller forces a refresh, when a later page is wanted (cursor > 0), or when the
                // data has expired.
                val needRefresh = oldPlaylist.id.isEmpty() ||
                        refresh ||
                        cursor > 0 ||
                        pInfoExpired

                if (!needRefresh) {
                    return@a Observable.just(resource)
                }
                // Pull the latest playlist tracks from server.

                return@a playlistApi.getPlaylistDetail(playlistId, cursor.toString())
                    .b(AppSchedulers.io())
                    .a(AppSchedulers.db())
                    .b { playlistRsp ->
                        oldPlaylist.update(playlistRsp.playlist, playlistRsp.shareUrl)
                        // Server fields are merged into the existing object and saved before the
                        // tracks, so the playlist row exists before its relations are written.
                        BaseRepository.playlistDao().save(oldPlaylist)

                        val tracks = ArrayList<Track>()
                        val playlistAndTrackRelations = mutableListOf<PlaylistTrackRelation>()

                        // Each following track gets an orderTime one millisecond lower. Three
                        // tracks get t, t-1 and t-2, so the server order is kept when relations
                        // are sorted by orderTime, newest first.
                        var currentTime = System.currentTimeMillis()
                        for (trackInfo in playlistRsp.tracks) {
                            saveTrackInfo(trackInfo)

                            val track = Track()

                            track.playlist = oldPlaylist
                            track.updateFrom(trackInfo)
                            tracks.add(track)

                            val pt = PlaylistTrackRelation().also {
                                it.playlistId = playlistId
                                it.trackId = track.id
                                it.orderTime = currentTime
                                it.createTime = currentTime
                            }
                            playlistAndTrackRelations.add(pt)
                            currentTime--
                        }

                        // On refresh, old relations are deleted before the new page is inserted.
                        // Otherwise tracks removed on the server would stay linked.
                        if (refresh) {
                            // refresh all tracks in playlist.
                            // remove the tracks if playlistId is bound with
                            // current playlist in db.
                            BaseRepository.playlistDao().deletePlaylistTracks(playlistId)
                        }
                        BaseRepository.playlistDao()
                            .insertRelations(playlistAndTrackRelations)

                        val newTrackList = oldPlaylist.tracks
                        mergeTracks(newTrackList, tracks)
                        // The server's paging values replace the local guesses made from the track
                        // count.
                        resource.cursor = playlistRsp.maxCursor
                        resource.hasMore = playlistRsp.hasMore
                        // The owner row is looked up by the old ownerId, or a new User is made if
                        // none exists. It is then filled from the response and saved, so the
                        // returned playlist carries an up-to-date owner.
                        BaseRepository.userDao().getUser(oldPlaylist.ownerId)
                            .c(User())
                            .c {
                                it.id = playlistRsp.playlist.owner.id
                                it.urlAvatar = playlistRsp.playlist.owner.urlAvatar
                                it.nickname = playlistRsp.playlist.owner.nickname
                                it.uniqueName = playlistRsp.playlist.owner.uniqueName
                                BaseRepository.userDao().save(it)
                                oldPlaylist.owner = it
                                resource
                            }
                    }
            }
        // On success, the account's copy and the cached LiveData both get the merged playlist.
        observable
            .subscribe({
                val p = it.data
                if (p != null) {
                    updateAccountPlaylist(p)
                    localDBPlaylistLiveData.a(p)
                }
                result.complete(it)
            }, {
                Logger.i(TAG, "load playlist info failed", it)
                result.fail(null, it)
            }).also { result.attach(it) }
        return result
    }

    /**
     * Deletes several playlists in one request. The database rows are removed only after the
     * server call succeeds.
     */
    fun deletePlaylists(uid: String, playlistIds: List<String>): Request<List<String>> {
        val result = Request<List<String>>()
        // The ids are sent as a bracketed list, for example "[a,b]". An empty list sends "[]".
        val playlistIdsString = playlistIds.joinToString(prefix = "[", separator = ",", postfix = "]") { it }
        val observable = playlistApi.deletePlaylist(playlistIdsString)
            .c {
                // delete from database
                BaseRepository.playlistDao()
                    .deletePlaylists(playlistIds)
                it.deletedPlaylists
            }
            .b(AppSchedulers.io())
            .subscribe({
                result.complete(it)
            }, {
                // On failure, the requested ids are passed back so the caller knows what was not
                // deleted.
                result.fail(playlistIds, it)
            })
        result.attach(observable)
        return result
    }

    /**
     * Removes tracks on the server with an empty add list ("[]"). Then it removes the relations
     * locally and updates the in-memory playlist.
     */
    fun removeTracks(playlistId: String, tracks: List<Track>): Request<Playlist> {
        val trackIdsString = tracks.joinToString(prefix = "[", separator = ",", postfix = "]") { it.id }
        val trackIds = mutableListOf<String>()
        // The summed duration of the removed tracks is later subtracted from the playlist
        // duration. For example, removing tracks of 180 and 200 lowers it by 380.
        var duration = 0L
        tracks.forEach {
            trackIds.add(it.id)
            duration += it.duration
        }
        val result = Request<Playlist>()
        playlistApi.editTracks(playlistId, trackIdsString, "[]")
            .b {
                getLocalPlaylistObservable(playlistId)
            }
            .c { playlist ->
                // delete from database
                BaseRepository.playlistDao()
                    .removeTracks(trackIds, playlistId)
                val existsTracks = ArrayList<Track>()
                playlist.tracks.forEach {
                    if (!trackIds.contains(it.id)) {
                        existsTracks.add(it)
                    }
                }
                playlist.tracks = existsTracks
                // trackCount is set to the number of locally loaded tracks left, not decreased
                // from the server count.
                playlist.trackCount = playlist.tracks.size
                playlist.updateTime = System.currentTimeMillis() / 1000
                playlist.duration = playlist.duration - duration
                updateAccountPlaylist(playlist)
                playlist
            }
            .b(AppSchedulers.io())
            .subscribe({
                getPlaylistLiveData(playlistId).a(it)
                result.complete(it)
            }, {
                result.fail(null, it)
            })
        return result
    }

    /**
     * Adds tracks on the server, then saves the track info and relations. After that it merges the
     * tracks into the local playlist and publishes it.
     */
    fun addTracks(newTracks: List<Track>, playlistId: String): Request<Playlist> {
        val result = Request<Playlist>()
        val newTrackIds = newTracks.joinToString(prefix = "[", separator = ",", postfix = "]") { it.id }
        val observable = playlistApi
            .addTrackToPlaylist(newTrackIds, playlistId)
            .b(AppSchedulers.io())
            .a(AppSchedulers.db())
            .b {
                val relations = mutableListOf<PlaylistTrackRelation>()
                val currentTime = System.currentTimeMillis()
                newTracks.forEach { track ->
                    PlaylistTrackRelation().also {
                        it.trackId = track.id
                        it.playlistId = playlistId
                        it.createTime = currentTime
                        // orderTime is one less than createTime. All added tracks share the same
                        // pair of values.
                        it.orderTime = currentTime - 1
                    }.let { relations.add(it) }
                }
                newTracks.forEach { track ->
                    saveTrackInfo(track.toTrackInfo())
                }
                // save relations, then merge tracks.
                BaseRepository.playlistDao()
                    .insertRelations(relations)
                getLocalPlaylistObservable(playlistId).c { currentPlaylist ->
                    // An empty playlist takes the album cover of its first track.
                    if (currentPlaylist.trackCount == 0 &&
                        !currentPlaylist.tracks.isEmpty()
                    ) {
                        currentPlaylist.tracks[0].album?.let {
                            currentPlaylist.urlCover = it.urlCover
                        }
                    }
                    // trackCount grows only by as much as the in-memory list grew during the
                    // merge. For example, a list going from 10 to 12 adds 2, whatever the size of
                    // newTracks.
                    val oldTracksCount = currentPlaylist.tracks.size
                    mergeTracks(currentPlaylist.tracks, newTracks)
                    currentPlaylist.trackCount = currentPlaylist.trackCount + (currentPlaylist.tracks.size - oldTracksCount)
                    currentPlaylist.updateTime = System.currentTimeMillis()
                    updateAccountPlaylist(currentPlaylist)
                    getPlaylistLiveData(playlistId).a(currentPlaylist)
                    currentPlaylist
                }
            }
            .subscribe({
                result.complete(it)
            }, {
                result.fail(null, it)
            })
        result.attach(observable)
        return result
    }

    /**
     * A local playlist is built before the request. It takes the server id and details when the
     * response arrives, and it is the value the Request reports on both success and failure.
     */
    fun createPlaylist(name: String, isPublic: Boolean, requestId: String): Request<Playlist> {
        val tmpPlaylist = Playlist().apply {
            this.name = name
            this.isPublic = isPublic
            owner = AccountManager.getAccount()
            ownerId = AccountManager.getAccountId()
        }

        val result = Request<Playlist>()
        val observable = playlistApi.createPlaylist(name, isPublic, requestId)
            .c {
                // The id comes from the response. Before this, tmpPlaylist has no server id.
                tmpPlaylist.id = it.createdPlaylist
                it.playlist?.let {
                    pInfo ->
                    tmpPlaylist.update(pInfo, pInfo.shareUrl)
                }
                savePlaylists(listOf(tmpPlaylist))
                updateAccountPlaylist(tmpPlaylist)
                tmpPlaylist
            }
            .b(AppSchedulers.io())
            .subscribe({
                result.complete(tmpPlaylist)
            }, {
                result.fail(tmpPlaylist, it)
            })
        result.attach(observable)
        return result
    }

    /**
     * Sends the full new order through the replace list of editTracks, with an empty remove list.
     * Locally, all relations are deleted and inserted again in the given order.
     */
    fun reorderTracks(playlistId: String, tracks: List<Track>): Request<Playlist> {
        val newTrackIds = tracks.joinToString(prefix = "[", separator = ",", postfix = "]") { it.id }
        val rspObs = playlistApi
            .editTracks(playlistId, "[]", newTrackIds)
        val result = Request<Playlist>()
        // The database rewrite is deferred and chained after rspObs, so local data changes only
        // after the server accepts the new order.
        val s = Observable.fromCallable {
            // replace the playlist's track relations in the given order
            BaseRepository.playlistDao().deletePlaylistTracks(playlistId)
            val relations = ArrayList<PlaylistTrackRelation>()
            val currentTime = System.currentTimeMillis()
            for (track in tracks) {
                val relation = PlaylistTrackRelation()
                relation.trackId = track.id
                relation.playlistId = playlistId
                relation.createTime = currentTime
                relation.orderTime = currentTime - 1
                relations.add(relation)
            }
            BaseRepository.playlistDao().insertRelations(relations)
            tracks
        }
            .b {
                getLocalPlaylistObservable(playlistId)
            }
            .c {
                // The in-memory list takes the caller's order directly, with no reload from the
                // database.
                it.tracks.clear()
                it.tracks.addAll(tracks)
                it
            }
        rspObs
            .a { s }
            .b(AppSchedulers.io())
            .subscribe({
                updateAccountPlaylist(it)
                getPlaylistLiveData(playlistId)
                    .a(it)
                result.complete(it)
            }, {
                result.fail(null, it)
            })
        return result
    }

    /**
     * Marks a playlist as collected for the current account. It updates the database, adds the
     * playlist at index 0 in the account's cached list and raises collectedPlaylistCount by one.
     */
    fun collectPlaylist(playlistId: String): Request<Boolean> {
        val result = Request<Boolean>()
        val observable = playlistApi
            .collectPlayList(playlistId)
            .c {
                // update db
                BaseRepository.playlistDao().collectPlaylists(listOf(playlistId), AccountManager.getAccountId())

                // The local playlist is read synchronously inside the chain, so it runs on the
                // subscribing scheduler.
                val playlist = getLocalPlaylistObservable(playlistId).b()
                LiveDataCache.updatePlaylists(AccountManager.getAccountId(), LiveDataCache.Operation.ADD, 0, playlist)
                LiveDataCache.getUser(AccountManager.getAccountId())
                    .updateValue { collectedPlaylistCount = collectedPlaylistCount + 1 }
            }
            .b(AppSchedulers.io())
            .subscribe({
                result.complete(true)
            }, {
                result.fail(false, it)
            })
        result.attach(observable)
        return result
    }

    /**
     * The reverse of collectPlaylist. It removes the playlist from the cached list and the
     * database and lowers collectedPlaylistCount by one.
     */
    fun uncollectPlaylist(playlistId: String): Request<Boolean> {
        val result = Request<Boolean>()
        val observable = playlistApi
            .unCollectPlayList(getPlaylistId(playlistId))
            .c {
                val uid = AccountManager.getAccountId()
                val playlist = getLocalPlaylistObservable(playlistId).b()
                LiveDataCache.updatePlaylists(AccountManager.getAccountId(), LiveDataCache.Operation.REMOVE, 0, playlist)
                BaseRepository.playlistDao().uncollectPlaylists(listOf(playlistId), uid)
                LiveDataCache.getUser(AccountManager.getAccountId())
                    .updateValue { collectedPlaylistCount = collectedPlaylistCount - 1 }
            }
            .b(AppSchedulers.io())
            .subscribe({
                result.complete(true)
            }, {
                result.fail(false, it)
            })
        result.attach(observable)
        return result
    }

    fun reportPlaylist(id: String, reportContent: String): Request<String> {
        val observable =
            playlistApi
                .report(id, reportContent)
        val result = Request<String>()
        observable.b(AppSchedulers.io())
            .subscribe({
                result.complete(it.groupId)
            }, {
                result.fail(null, it)
            })
            .also { result.attach(it) }
        return result
    }

    /**
     * Only playlists owned by the current account are mirrored into the account's playlist list.
     * Other playlists return early.
     */
    private fun updateAccountPlaylist(playlist: Playlist) {
        val uid = AccountManager.getAccountId()
        if (uid != playlist.ownerId) {
            return
        }
        val userLiveData = getUserLiveData(uid)
        val currentUser = userLiveData.a()
        // The cached user is preferred. If there is none, the database is read, and a new User
        // with only the id is used when no row exists.
        val accountObservable = currentUser?.let { Maybe.just(it) }
            ?: let {
                val newUser = User().apply {
                    id = uid
                }
                BaseRepository.userDao().getUser(uid).c(newUser)
            }
        accountObservable
            .c {
                val playlists = it.playlists
                var replaced = false
                // An entry with the same id is replaced in place. A new playlist is inserted at
                // the front before sorting.
                playlists.forEachIndexed { index, item ->
                    if (item.id == playlist.id) {
                        playlists[index] = playlist
                        replaced = true
                    }
                }
                if (!replaced) {
                    playlists.add(0, playlist)
                }
                // Sorts by updateTime, newest first. Equal times return 0, so their relative order
                // is kept.
                playlists.sortWith(Comparator { t1, t2 ->
                    if (t1.updateTime > t2.updateTime) { -1 }
                    else {
                        if (t1.updateTime == t2.updateTime) {
                            0
                        } else {
                            1
                        }
                    }
                })

                Logger.i(TAG, "updateAccountPlaylist, [playlistId:${playlist.name}]] [size:${playlist.tracks.size}]")
                it
            }
            .b(io.reactivex.f.a.a())
            .subscribe({
                userLiveData.a(it)
            }, {
                Logger.i(TAG, "updateAccountPlaylist failed", it)
            })
    }

    companion object {
        private val playlistApi = RetrofitManager.create(PlaylistApi::class.java)
    }
}
