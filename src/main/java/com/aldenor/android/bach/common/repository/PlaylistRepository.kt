/*
 * Keeps playlists in step between the playlist API, the local playlist and user DAOs, and the
 * per-playlist and per-user LiveData caches. Each public method starts an RxJava chain, returns a
 * Request at once, and later posts either the value or the error into it. Server calls run first,
 * and local rows are written only after they succeed. Most chains subscribe on
 * ThreadPools.limitScheduler. When a playlist owned by the session user changes,
 * updateAccountPlaylist also updates that user's pendingTags list, which it keeps ordered by
 * timeUpdated, newest first.
 */
package com.aldenor.android.bach.common.repository

import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.db.toTrackInfo
import com.aldenor.android.bach.common.db.fillFromTrackInfo
import com.aldenor.android.common.LiveDataCache
import com.aldenor.android.common.arch.PagedResource
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.extensions.mutate
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.TrackPlaylistLink
import com.aldenor.android.db.Track
import com.aldenor.android.db.User
import com.aldenor.android.net.playlist.PlaylistApi
import android.util.Base64
import com.bytedance.common.utility.DebugLogger as Logger
import io.reactivex.Maybe
import io.reactivex.Observable
import java.io.File

class PlaylistRepository : BaseRepository() {

    fun updatePlaylist(
        playlistId: String,
        file: File?,
        name: String,
        desc: String,
        isPublic: Boolean
    ): Request<PlaylistEntity> {
        val result = Request<PlaylistEntity>()
        // Cold chain: nothing is sent until it is subscribed, either directly or after the cover
        // upload below. After the server accepts the change, the fields are copied into the
        // playlist held by the LiveData and written to playlistDao.
        val updateObservable = playlistApi
            .updatePlaylist(playlistId, name, desc, isPublic)
            .flatMap { data ->
                val playlistLiveData = getPlaylistLiveData(playlistId)
                // If this is null, the server has still been updated, but no local row is written.
                val playlist = playlistLiveData.a()
                if (playlist != null) {
                    Logger.d(
                        "Playlist",
                        "step1 ${data.hashCode()} ${playlist.urlCover.getImgUrl()}"
                    )
                    playlist.isPublic = isPublic
                    playlist.playlistId = playlistId
                    // Setting ownerId to the session key means the owner check in
                    // updateAccountPlaylist passes for the emitted playlist.
                    playlist.ownerId = AccountManager.getSessionKey()
                    playlist.title = name
                    playlist.description = desc
                    // Use seconds here.
                    playlist.timeUpdated = System.currentTimeMillis() / 1000
                    BaseRepository.playlistDao.insert(playlist)
                }
                // The LiveData is read again instead of using the earlier value. If no playlist is
                // cached, nothing is emitted and the request succeeds with no playlist.
                playlistLiveData.a()?.let { Observable.just(it) } ?: Observable.empty<PlaylistEntity>().doOnComplete { result.postSuccess(null) }
            }
        var observable = updateObservable
        // With a cover file the order is: read and encode the file, upload the cover, store the
        // returned cover URL locally, then run the metadata update. A read or upload error skips
        // the update and goes to the error callback.
        if (file != null) {
            // upload the cover first, then run the playlist update
            observable = Observable.fromCallable { Base64.encodeToString(file.readBytes(), Base64.NO_WRAP) }
                .flatMap { encodedCover: String ->
                    playlistApi.uploadPlaylistCover(playlistId, encodedCover)
                }.flatMap { data ->
                    getPlaylistLiveData(playlistId).a()?.let { playlist ->
                        playlist.urlCover = data.urlCover
                        Logger.d("Playlist", "step2 ${data.hashCode()} ${playlist.urlCover.getImgUrl()}")
                        BaseRepository.playlistDao.insert(playlist)
                    }
                    // The Boolean only keeps the chain going; the next step ignores it.
                    Observable.just(false)
                }.flatMap { _: Boolean -> updateObservable }
        }
        observable.subscribeOn(ThreadPools.limitScheduler)
            .subscribe({
                // Only a real playlist updates the account list and posts success. The empty case
                // has already posted success with null data inside updateObservable.
                if (it != null) {
                    Logger.d("Playlist", "step3 ${it.hashCode()} ${it.urlCover.getImgUrl()}")
                    updateAccountPlaylist(it)
                    result.postSuccess(it)
                }
            }, {
                // Errors from the file read, the cover upload or the update all end here with null
                // data.
                result.postException(null, it)
            })
        return result
    }

    /**
     * Builds a PagedResource from the local playlist. It calls the server only when the local copy
     * is missing, a refresh or a later page is asked for, or the copy is old. Server results are
     * written to the DB before they are emitted.
     */
    fun fetchPlaylistDetail(
        playlistId: String,
        cursor: Int,
        refresh: Boolean
    ): Request<PagedResource<PlaylistEntity>> {
        val result = Request<PagedResource<PlaylistEntity>>()
        val localDBPlaylistLiveData = getPlaylistLiveData(playlistId)
        val playlistData = localDBPlaylistLiveData.a()
        // The cached value comes first. Otherwise the DB query result is stored back into the same
        // LiveData, and a query error or empty result becomes a new PlaylistEntity.
        val observable = (if (playlistData != null) {
            Observable.just(playlistData)
        } else {
            getPlaylistQuery(playlistId)
                .map { playlist ->
                    localDBPlaylistLiveData.a(playlist)
                    playlist
                }
                .onErrorReturn {
                    Logger.c(TAG, "load local data error", it)
                    PlaylistEntity()
                }
                .defaultIfEmpty(PlaylistEntity())
                .toObservable()
        })
            // get local data first
            .flatMap { oldPlaylist ->
                val resource = PagedResource<PlaylistEntity>(oldPlaylist)
                // Paging values are first taken from the local copy. Example: 20 local tracks and
                // countTracks 50 give cursor "20" and isHasMore true.
                resource.cursor = oldPlaylist.tracks.size.toString()
                resource.isHasMore = oldPlaylist.tracks.size < oldPlaylist.countTracks
                // Compares milliseconds from now against timeUpdated; the copy counts as expired
                // when the difference is greater than 604800000.
                val pInfoExpired = System.currentTimeMillis() - oldPlaylist.timeUpdated > 604800000
                // Example: a stored id, refresh false, cursor 0 and a copy that has not expired
                // give false, so the local resource is emitted with no network call.
                val needRefresh = oldPlaylist.playlistId.isEmpty() ||
                        refresh ||
                        cursor > 0 ||
                        pInfoExpired

                if (!needRefresh) {
                    return@flatMap Observable.just(resource)
                }
                // Pull the latest playlist tracks from server.

                return@flatMap playlistApi.getPlaylistDetail(playlistId, cursor.toString())
                    .subscribeOn(ThreadPools.limitScheduler)
                    .observeOn(ThreadPools.limitScheduler)
                    .flatMapMaybe { playlistRsp ->
                        oldPlaylist.updateFromPlaylistInfo(playlistRsp.playlist, playlistRsp.shareUrl)
                        BaseRepository.playlistDao.insert(oldPlaylist)

                        val tracks = ArrayList<Track>()
                        val playlistAndTrackRelations = mutableListOf<TrackPlaylistLink>()

                        // Counting down gives each link a distinct sortIndex and createTime that
                        // falls with response order. Example: T, T-1, T-2 for the first three
                        // tracks.
                        var currentTime = System.currentTimeMillis()
                        for (trackInfo in playlistRsp.tracks) {
                            saveTrackInfo(trackInfo)

                            val track = Track()

                            track.audioSource = oldPlaylist
                            track.fillFromTrackInfo(trackInfo)
                            tracks.add(track)

                            val pt = TrackPlaylistLink().also {
                                it.playlistId = playlistId
                                it.trackId = track.trackId
                                it.sortIndex = currentTime
                                it.createTime = currentTime
                            }
                            playlistAndTrackRelations.add(pt)
                            currentTime--
                        }

                        // A refresh removes every stored link for this playlist before inserting,
                        // so the response replaces the list. A paged fetch without refresh adds to
                        // the existing links.
                        if (refresh) {
                            // refresh all tracks in playlist.
                            // remove the tracks if playlistId is bound with
                            // current playlist in db.
                            BaseRepository.playlistDao.deleteTracksByPlaylistId(playlistId)
                        }
                        BaseRepository.playlistDao
                            .insertPlaylistTracks(ArrayList(playlistAndTrackRelations))

                        // Only the in-memory track list of the entity is merged here; the DB links
                        // were already written above.
                        val newTrackList = oldPlaylist.tracks
                        mergeTracks(newTrackList, tracks)
                        // The server's cursor and hasMore replace the values taken from the local
                        // copy.
                        resource.cursor = playlistRsp.maxCursor.toString()
                        resource.isHasMore = playlistRsp.hasMore
                        // Looks up the owner by the entity's ownerId, or uses a new User if none
                        // is found. It then overwrites that user with the owner fields from the
                        // response, saves it, and emits the resource.
                        BaseRepository.userDao.observeUser(oldPlaylist.ownerId)
                            .defaultIfEmpty(User())
                            .map {
                                it!!.userId = playlistRsp.playlist.owner.id
                                it.avatarUrl = playlistRsp.playlist.owner.urlAvatar
                                it.nickname = playlistRsp.playlist.owner.nickname
                                it.uniqueName = playlistRsp.playlist.owner.uniqueName
                                BaseRepository.userDao.saveUser(it)
                                oldPlaylist.owner = it
                                resource
                            }
                    }
            }
        // This outer chain adds no subscribeOn of its own. Here only the detail request is put on
        // limitScheduler.
        observable
            .subscribe({
                val p = it.data
                if (p != null) {
                    updateAccountPlaylist(p)
                    localDBPlaylistLiveData.a(p)
                }
                // Success is posted even when the resource holds no playlist. In that case only
                // the account list and LiveData updates are skipped.
                result.postSuccess(it)
            }, {
                Logger.c(TAG, "load playlist info failed", it)
                result.postException(null, it)
            }).also { result.logDisposable(it) }
        return result
    }

    /**
     * Deletes on the server first, then removes the same ids from the DB. The success value is the
     * server's deletedPlaylists list, which may differ from the input.
     */
    fun deletePlaylists(uid: String, playlistIds: List<String>): Request<List<String>> {
        val result = Request<List<String>>()
        // Ids are joined without quotes. Example: listOf("12", "34") gives "[12,34]", and an empty
        // list gives "[]".
        val playlistIdsString = playlistIds.joinToString(prefix = "[", separator = ",", postfix = "]") { it }
        val observable = playlistApi.deletePlaylist(playlistIdsString)
            .map {
                // delete from database
                BaseRepository.playlistDao
                    .deleteByIds(playlistIds)
                it.deletedPlaylists
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe({
                result.postSuccess(it)
            }, {
                // On failure the requested ids come back as the data, so the caller can tell which
                // deletion failed.
                result.postException(playlistIds, it)
            })
        result.logDisposable(observable)
        return result
    }

    /**
     * Removes the tracks on the server, then updates the stored playlist to match. If the DB query
     * finds no playlist, no value reaches the subscriber and neither callback posts.
     */
    fun removeTracks(playlistId: String, tracks: List<Track>): Request<PlaylistEntity> {
        val trackIdsString = tracks.joinToString(prefix = "[", separator = ",", postfix = "]") { it.trackId }
        val trackIds = mutableListOf<String>()
        var duration = 0L
        tracks.forEach {
            trackIds.add(it.trackId)
            duration += it.duration
        }
        val result = Request<PlaylistEntity>()
        // The removed ids go in the first list argument. reorderTracks uses the same call with
        // "[]" there and the new order in the second.
        playlistApi.editTracks(playlistId, trackIdsString, "[]")
            .flatMapMaybe {
                getPlaylistQuery(playlistId)
            }
            .map { playlist ->
                // delete from database
                BaseRepository.playlistDao
                    .deleteTrackLinks(trackIds, playlistId)
                val existsTracks = ArrayList<Track>()
                playlist.tracks.forEach {
                    if (!trackIds.contains(it.trackId)) {
                        existsTracks.add(it)
                    }
                }
                playlist.tracks = existsTracks
                // trackCount is decreased from the server count by the number of removed tracks.
                playlist.countTracks = playlist.countTracks - trackIds.size
                playlist.timeUpdated = System.currentTimeMillis() / 1000
                playlist.duration = playlist.duration - duration
                // This runs inside map on the worker thread, before the LiveData is given the
                // playlist in the subscriber.
                updateAccountPlaylist(playlist)
                playlist
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe({
                getPlaylistLiveData(playlistId).a(it)
                result.postSuccess(it)
            }, {
                result.postException(null, it)
            })
        return result
    }

    /**
     * Adds the tracks on the server, then stores their info and playlist links. It then updates
     * the stored playlist's in-memory tracks, count, cover and time, and pushes the result to the
     * account list and LiveData.
     */
    fun addTracks(newTracks: List<Track>, playlistId: String): Request<PlaylistEntity> {
        val result = Request<PlaylistEntity>()
        val newTrackIds = newTracks.joinToString(prefix = "[", separator = ",", postfix = "]") { it.trackId }
        val observable = playlistApi
            .addTrackToPlaylist(newTrackIds, playlistId)
            .subscribeOn(ThreadPools.limitScheduler)
            .observeOn(ThreadPools.limitScheduler)
            .flatMapMaybe {
                val relations = mutableListOf<TrackPlaylistLink>()
                val currentTime = System.currentTimeMillis()
                newTracks.forEach { track ->
                    TrackPlaylistLink().also {
                        it.trackId = track.trackId
                        it.playlistId = playlistId
                        it.createTime = currentTime
                        // Every new link gets the same createTime and the same sortIndex, one
                        // below it, so sortIndex does not set an order among tracks added
                        // together.
                        it.sortIndex = currentTime - 1
                    }.let { relations.add(it) }
                }
                newTracks.forEach { track ->
                    saveTrackInfo(track.toTrackInfo())
                }
                // save relations, then merge tracks.
                BaseRepository.playlistDao
                    .insertPlaylistTracks(ArrayList(relations))
                getPlaylistQuery(playlistId).map { currentPlaylist ->
                    // An empty playlist takes the album cover of its first track.
                    if (currentPlaylist.countTracks == 0 &&
                        !currentPlaylist.tracks.isEmpty()
                    ) {
                        currentPlaylist.tracks[0].albumInfo?.let {
                            currentPlaylist.urlCover = it.coverUrl
                        }
                    }
                    // The count grows by how much the merged list grew, not by newTracks.size.
                    // Example: 5 tracks before and 8 after gives countTracks + 3.
                    val oldTracksCount = currentPlaylist.tracks.size
                    mergeTracks(currentPlaylist.tracks, newTracks)
                    currentPlaylist.countTracks = currentPlaylist.countTracks + (currentPlaylist.tracks.size - oldTracksCount)
                    // Stored here straight from currentTimeMillis, in milliseconds.
                    currentPlaylist.timeUpdated = System.currentTimeMillis()
                    updateAccountPlaylist(currentPlaylist)
                    getPlaylistLiveData(playlistId).a(currentPlaylist)
                    currentPlaylist
                }
            }
            .subscribe({
                result.postSuccess(it)
            }, {
                result.postException(null, it)
            })
        result.logDisposable(observable)
        return result
    }

    /**
     * Builds the local playlist before the request, taking its owner from the current account. The
     * server then gives the new id and, if present, full playlist info, and the entity is saved
     * and added to the account list.
     */
    fun createPlaylist(name: String, isPublic: Boolean, requestId: String): Request<PlaylistEntity> {
        val tmpPlaylist = PlaylistEntity().apply {
            this.title = name
            this.isPublic = isPublic
            owner = AccountManager.getCurrentUser()
            ownerId = AccountManager.getSessionKey()
        }

        val result = Request<PlaylistEntity>()
        val observable = playlistApi.createPlaylist(name, isPublic, requestId)
            .map {
                tmpPlaylist.playlistId = it.createdPlaylist
                it.playlist?.let {
                    pInfo ->
                    tmpPlaylist.updateFromPlaylistInfo(pInfo, pInfo.shareUrl)
                }
                savePlaylists(listOf(tmpPlaylist))
                updateAccountPlaylist(tmpPlaylist)
                tmpPlaylist
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe({
                // Posts tmpPlaylist itself; it is the same object the map step returned.
                result.postSuccess(tmpPlaylist)
            }, {
                // On failure the caller still gets the local entity, which holds the name,
                // visibility and owner but no server-assigned id from this code.
                result.postException(tmpPlaylist, it)
            })
        result.logDisposable(observable)
        return result
    }

    /**
     * Sends the new order to the server, then rewrites every stored link for the playlist in the
     * given order and returns the stored playlist holding exactly these tracks.
     */
    fun reorderTracks(playlistId: String, tracks: List<Track>): Request<PlaylistEntity> {
        val newTrackIds = tracks.joinToString(prefix = "[", separator = ",", postfix = "]") { it.trackId }
        val rspObs = playlistApi
            .editTracks(playlistId, "[]", newTrackIds)
        val result = Request<PlaylistEntity>()
        // fromCallable defers the DB work; it runs only after the server call emits, through the
        // flatMap below.
        val s = Observable.fromCallable {
            // replace the playlist's track relations in the given order
            BaseRepository.playlistDao.deleteTracksByPlaylistId(playlistId)
            val relations = ArrayList<TrackPlaylistLink>()
            val currentTime = System.currentTimeMillis()
            for (track in tracks) {
                val relation = TrackPlaylistLink()
                relation.trackId = track.trackId
                relation.playlistId = playlistId
                relation.createTime = currentTime
                // sortIndex falls with position. Example: currentTime 1000 gives 999, 998 and 997
                // for the first three tracks.
                relation.sortIndex = currentTime - 1 - relations.size
                relations.add(relation)
            }
            BaseRepository.playlistDao.insertPlaylistTracks(ArrayList(relations))
            tracks
        }
            .flatMapMaybe {
                getPlaylistQuery(playlistId)
            }
            .map {
                // The in-memory list is replaced outright, so the entity matches the rewritten
                // links.
                it.tracks.clear()
                it.tracks.addAll(tracks)
                it
            }
        rspObs
            .flatMap { s }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe({
                updateAccountPlaylist(it)
                getPlaylistLiveData(playlistId)
                    .a(it)
                result.postSuccess(it)
            }, {
                result.postException(null, it)
            })
        return result
    }

    /**
     * After the server accepts, links the playlist to the session user in the DB, adds it at index
     * 0 of the cached playlist list, and raises countPlaylistCollection by one.
     */
    fun collectPlaylist(playlistId: String): Request<Boolean> {
        val result = Request<Boolean>()
        val observable = playlistApi
            .collectPlayList(playlistId)
            .map {
                // update db
                BaseRepository.playlistDao.linkUserToGroups(listOf(playlistId), AccountManager.getSessionKey())

                // blockingGet holds up the worker thread until the query finishes; for an empty
                // Maybe it returns null, and that null is passed on to the cache update.
                val playlist = getPlaylistQuery(playlistId).blockingGet()
                LiveDataCache.updatePlaylistOperation(AccountManager.getSessionKey(), LiveDataCache.Operation.ADD, 0, playlist)
                LiveDataCache.getUserLiveData(AccountManager.getSessionKey())
                    .mutate { countPlaylistCollection = countPlaylistCollection + 1 }
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe({
                result.postSuccess(true)
            }, {
                result.postException(false, it)
            })
        result.logDisposable(observable)
        return result
    }

    /**
     * Reverses collectPlaylist for a single id: removes the playlist from the cache and the DB,
     * and lowers countPlaylistCollection by one.
     */
    fun uncollectPlaylist(playlistId: String): Request<Boolean> {
        val result = Request<Boolean>()
        val observable = playlistApi
            .unCollectPlayList("[$playlistId]")
            .map {
                val uid = AccountManager.getSessionKey()
                // The playlist is read before deleteByIds, so the cache update below still gets
                // the stored entity.
                val playlist = getPlaylistQuery(playlistId).blockingGet()
                LiveDataCache.updatePlaylistOperation(AccountManager.getSessionKey(), LiveDataCache.Operation.REMOVE, 0, playlist)
                BaseRepository.playlistDao.deleteByIds(listOf(playlistId))
                LiveDataCache.getUserLiveData(AccountManager.getSessionKey())
                    .mutate { countPlaylistCollection = countPlaylistCollection - 1 }
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe({
                result.postSuccess(true)
            }, {
                result.postException(false, it)
            })
        result.logDisposable(observable)
        return result
    }

    /**
     * Posts only the groupId from the report response.
     */
    fun reportPlaylist(id: String, reportContent: String): Request<String> {
        val observable =
            playlistApi
                .report(id, reportContent)
        val result = Request<String>()
        observable.subscribeOn(ThreadPools.limitScheduler)
            .subscribe({
                result.postSuccess(it.groupId)
            }, {
                result.postException(null, it)
            })
            .also { result.logDisposable(it) }
        return result
    }

    /**
     * Only playlists owned by the session user are written into that user's pendingTags. The user
     * comes from the LiveData, then from the DB, then from a new User with only userId set.
     */
    private fun updateAccountPlaylist(playlist: PlaylistEntity) {
        val uid = AccountManager.getSessionKey()
        if (uid != playlist.ownerId) {
            return
        }
        val userLiveData = getUserLiveData(uid)
        val currentUser = userLiveData.a()
        val accountObservable = currentUser?.let { Maybe.just(it) }
            ?: let {
                val newUser = User().apply {
                    userId = uid
                }
                BaseRepository.userDao.observeUser(uid).defaultIfEmpty(newUser)
            }
        accountObservable
            .map {
                val playlists = it!!.pendingTags
                var replaced = false
                // Every entry with a matching playlistId is replaced. If there is no match, the
                // playlist is inserted at the front before sorting.
                playlists.forEachIndexed { index, item ->
                    if (item.playlistId == playlist.playlistId) {
                        playlists[index] = playlist
                        replaced = true
                    }
                }
                if (!replaced) {
                    playlists.add(0, playlist)
                }
                // Sorts by timeUpdated, newest first. Example: 300, 100, 200 become 300, 200, 100.
                // The sort is stable, so ties keep their order.
                playlists.sortWith(Comparator { t1, t2 ->
                    if (t1.timeUpdated > t2.timeUpdated) { -1 }
                    else {
                        if (t1.timeUpdated == t2.timeUpdated) {
                            0
                        } else {
                            1
                        }
                    }
                })

                Logger.c(TAG, "updateAccountPlaylist, [playlistId:${playlist.title}]] [size:${playlist.tracks.size}]")
                it
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe({
                userLiveData.a(it)
            }, {
                // Failures are only logged; the caller's Request has already been or will be
                // posted on its own.
                Logger.c(TAG, "updateAccountPlaylist failed", it)
            })
    }

    companion object {
        private const val TAG = "PlaylistRepository"
        /**
         * Created once and shared by every repository instance.
         */
        private val playlistApi = ApiFactory.create(PlaylistApi::class.java)
    }
}
