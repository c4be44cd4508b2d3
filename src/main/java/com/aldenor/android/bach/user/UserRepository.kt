/*
 * Loads a user's profile, favourite tracks, activity feed, own and collected playlists,
 * recommended tags and images from the network, and sends profile edits back. Most methods create
 * a Request, run an RxJava chain on ThreadPools.limitScheduler, and post the result or error to
 * that Request. Fetched data is written to the local database through accessor DAOs and pushed
 * into per-user or per-track LiveData, so open screens update. A lazily opened key-value store and
 * a companion-object list keep earlier results for fallback or reuse. The three update methods
 * send a field map, reload the user through loadUserWithPlaylists, save it and hand it to
 * AccountManager.
 */
package com.aldenor.android.bach.user

import com.aldenor.android.account.AccountManager
import com.aldenor.android.account.ChangeType
import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.share.net.LyricsPosterShareApi
import com.aldenor.android.common.CommonUtil
import com.aldenor.android.common.LiveDataCache
import com.aldenor.android.common.arch.CursorDataWrapper
import com.aldenor.android.common.arch.ListResource
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.kv.KVStorages
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.GroupUserLink
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.db.User
import com.aldenor.android.db.UserActivity
import com.aldenor.android.entities.UrlInfo
import com.aldenor.android.entities.UserActivityInfo
import com.aldenor.android.enums.Gender
import com.aldenor.android.net.user.UserApi
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import java.io.File

class UserRepository : BaseRepository() {
    private val userApi: UserApi = ApiFactory.create(UserApi::class.java)

    private val shareApi by lazy {
        ApiFactory.create(LyricsPosterShareApi::class.java)
    }

    /**
     * Opened on first use. It is read and written under the keys "user_id" (track image URLs) and
     * "recommend_tags".
     */
    private val storage by lazy {
        KVStorages.openStorage("user", 0, false)
    }

    companion object {

        /**
         * Shared by every UserRepository instance for the life of the process. Once set,
         * getRecommendImages answers from it and makes no network call; nothing shown here clears
         * it.
         */
        private var recommendImages: List<UrlInfo>? = null

        fun setRecommendImages(images: List<UrlInfo>?) {
            recommendImages = images
        }
    }

    /**
     * Starts from the user already in LiveData, or else from the database. It then goes to the
     * network only when refresh is set or the nickname or background origin URL is empty. Example:
     * a cached user with nickname "a" but an empty background origin URL is refetched even when
     * refresh is false.
     */
    fun getUser(uid: String, refresh: Boolean = false): Request<User> {
        val liveData = getUserLiveData(uid)
        val cachedUser = liveData.value
        // If the database has no row, a blank User carrying only the uid is used instead. Its
        // empty nickname then forces the network fetch below.
        val step1 = if (cachedUser == null) {
            val empty = User().apply { userId = uid }
            accessor.userDao().observeUser(uid)
                .map(this::fillUserInfo)
                .defaultIfEmpty(empty)
                .toSingle()
        } else {
            Single.just(cachedUser)
        }

        val request = Request<User>()
        val disposable = step1.flatMap {
            if (refresh || it.nickname.isEmpty() || it.backgroundUrl.originUrl.isEmpty()) {
                userApi.getUserInfo(uid).map {
                    val userInfo = it.user
                    // The stats are attached before getData converts the response, so the saved
                    // row and the returned user both carry them.
                    userInfo.stats = it.userStats
                    val userData = userInfo.getData()
                    accessor.userDao().saveUser(userData)
                    userData
                }
            } else {
                Single.just(it)
            }
        }.subscribeOn(ThreadPools.limitScheduler)
            .subscribe({
                liveData.postValue(it.apply {
                    // pendingTags is copied from the user currently in LiveData. This keeps
                    // playlists that getUserPlaylists added when the object is replaced by a fresh
                    // one.
                    liveData.value?.let { cached ->
                        pendingTags = cached.pendingTags
                    }
                })
                request.postSuccess(it)
            }, {
                request.postException(null, it)
            })
        request.logDisposable(disposable)
        return request
    }

    /**
     * Unlike getUser, the fetched list goes to the key-value store, not the database.
     */
    fun getUserTrackImages(uid: String): Request<List<UrlInfo>> {
        val request = Request<List<UrlInfo>>()
        val disposable = userApi.getUserCollectionTrackImages(uid)
            .map {
                // The fixed key "user_id" does not include the uid, so the store holds whichever
                // user's images were fetched last.
                storage.put("user_id", it.track_image_urls)
                // The result is posted here inside map, which is why the success callback below is
                // empty.
                request.postResultWithLogId(
                    it.track_image_urls, it.statusInfo.logId
                )
            }.subscribeOn(ThreadPools.limitScheduler)
            .subscribe({ }, {
                val cache: List<UrlInfo> =
                    storage.getList("user_id", object : TypeToken<ArrayList<UrlInfo>>() {})
                // A non-empty stored list is posted together with the error, so callers can show
                // stale images. An empty one posts null.
                if (cache.isEmpty()) {
                    request.postException(null, it)
                } else {
                    request.postException(cache, it)
                }
            })
        request.logDisposable(disposable)
        return request
    }

    /**
     * The network call runs on limitScheduler, and the saving work runs on ioScheduler.
     */
    fun getUserTracks(uid: String): Request<List<Track>> {
        val request = Request<List<Track>>()

        userApi.getUserCollectionTracks(uid)
            .subscribeOn(ThreadPools.limitScheduler)
            .observeOn(ThreadPools.ioScheduler)
            .flatMap {
                val links = mutableListOf<GroupUserLink>()
                // This drops by 1 per track, so link times keep the server order, newest first.
                // With three tracks at time t, the links get t, t-1 and t-2.
                var now: Long = System.currentTimeMillis()
                val tracks = arrayListOf<Track>()
                it.tracks.forEach { trackInfo ->
                    val track = saveTrackInfo(trackInfo)
                    tracks.add(track)
                    val groupLink = GroupUserLink().apply {
                        groupId = track.trackId
                        userId = uid
                        linkType = 0
                        groupType = 0
                        createTime = now
                    }
                    links.add(groupLink)
                    // Each saved track is pushed to its own LiveData, so views of that track
                    // refresh.
                    getTrackLiveData(track.trackId).postValue(track)
                    accessor.trackDao().insertLinkList(links)
                    LiveDataCache.putFavoriteTracks(uid, tracks)
                    now -= 1
                }
                Single.just(tracks)
            }.subscribe({
                request.postSuccess(it)
            }, {
                request.postException(null, it)
            })

        return request
    }

    fun getUserActivities(
        uid: String,
        cursor: String
    ): Request<CursorDataWrapper<List<UserActivity>>> {
        val request = Request<CursorDataWrapper<List<UserActivity>>>()
        // An empty cursor means the first page, which uses the overload without a cursor.
        val disposable =
            (if (cursor.isEmpty()) userApi.getUserActivity(uid) else userApi.getUserActivity(
                uid,
                cursor
            )).map {
                request.logId = it.statusInfo.logId
                // max_cursor becomes the cursor the caller passes to fetch the next page.
                CursorDataWrapper(
                    data = it.activities.map(UserActivityInfo::toUserActivity),
                    cursor = it.max_cursor
                )
            }.subscribeOn(ThreadPools.limitScheduler)
                .subscribe({
                    request.postSuccess(it)
                }, {
                    request.postException(null, it)
                })

        request.logDisposable(disposable)

        return request
    }

    fun getUserPlaylists(uid: String, cursor: String): Request<ListResource<PlaylistEntity>> {
        val api = userApi.getUserPlaylist(uid, cursor)
        val liveData = getUserLiveData(uid)

        val request = Request<ListResource<PlaylistEntity>>()
        val listResource = ListResource<PlaylistEntity>()
        // Paging fields are set on listResource inside map, and the success callback below adds
        // the data before posting it.
        val disposable = api.map {
            request.logId = it.statusInfo.logId
            val playlists = it.playlists.map {
                PlaylistEntity().apply {
                    updateFromPlaylistInfo(it, it.shareUrl)
                }
            }
            savePlaylists(playlists)
            // The LiveData user is changed only when one is already cached. An empty cursor means
            // the first page, so earlier pendingTags are dropped; later pages append.
            liveData.value?.let { user ->
                if (cursor.isEmpty()) {
                    user.pendingTags.clear()
                }
                user.pendingTags.addAll(playlists)
                liveData.postValue(user)
            }
            listResource.cursor = it.cursor
            // offset holds the server's total count, not a position within the list.
            listResource.offset = it.totalNum
            listResource.hasMore = it.hasMore
            playlists
        }.subscribeOn(ThreadPools.limitScheduler).subscribe({
            listResource.data = it
            request.postSuccess(listResource)
        }, { error ->
            getUserPlaylists(uid).subscribe({ playlists ->
                listResource.data = playlists
                // This runs only when the network chain fails. Playlists from the single-argument
                // getUserPlaylists are posted with the error, marked refreshing and with no more
                // pages. If that also fails, the network error is posted with null.
                listResource.cursor = cursor
                listResource.refreshing = true
                listResource.hasMore = false
                request.postException(listResource, error)
            }, {
                request.postException(null, error)
            })
        })

        request.logDisposable(disposable)
        return request
    }

    fun getUserCollectionPlaylists(
        uid: String,
        cursor: String
    ): Request<ListResource<PlaylistEntity>> {

        // The collected playlists go to extraTags of the LiveData user, kept apart from the own
        // playlists in pendingTags.
        val liveData = getUserLiveData(uid)

        val request = Request<ListResource<PlaylistEntity>>()

        // This stays -1 until map reads the response, and the success callback reads it
        // afterwards.
        var totalNum = -1

        val disposable = userApi.getUserCollectionPlaylist(uid, cursor).map {
            val playlists: MutableList<PlaylistEntity> = mutableListOf()
            val links: MutableList<GroupUserLink> = mutableListOf()
            var createTime: Long = System.currentTimeMillis()
            it.playlists.forEach { playlistInfo ->
                playlists.add(PlaylistEntity().apply {
                    updateFromPlaylistInfo(playlistInfo, playlistInfo.shareUrl)
                })

                links.add(GroupUserLink().apply {
                    groupId = playlistInfo.id
                    userId = uid
                    // Link type 3 marks a collected playlist. getUserTracks uses 0 for favourite
                    // tracks.
                    linkType = 3
                    groupType = 0
                    this.createTime = createTime
                })
                // As with tracks, each later playlist gets a link time 1 ms older, which keeps the
                // server order.
                createTime -= 1
            }
            savePlaylists(playlists)
            accessor.playlistDao().insertLinkList(links)
            liveData.value?.let { user ->
                if (cursor.isEmpty()) {
                    user.extraTags.clear()
                }
                user.extraTags.addAll(playlists)
                liveData.postValue(user)
            }
            request.logId = it.statusInfo.logId
            totalNum = it.totalNum
            playlists
        }.subscribeOn(ThreadPools.limitScheduler)
            .subscribe({ playlists ->
                val listResource = ListResource(playlists).apply {
                    data = playlists
                    this.cursor = cursor
                    // A positive total from the server wins; otherwise the page size is used.
                    // Example: totalNum 0 with 5 playlists gives offset 5.
                    offset = if (totalNum > 0) totalNum else playlists.size
                    refreshing = false
                    // The result is always reported as one complete page, and the caller's cursor
                    // is echoed back.
                    hasMore = false
                }

                request.postSuccess(listResource)
            }, {
                request.postException(null, it)
            })
        request.logDisposable(disposable)
        return request
    }

    /**
     * Two independent chains post to the same Request. The stored tags come first for a quick
     * answer, then the network tags replace them.
     */
    fun getRecommendTags(): Request<List<User.Tag>> {
        val request = Request<List<User.Tag>>()

        val disposable1 = Single.fromCallable {
            storage.getList(
                "recommend_tags", object : TypeToken<ArrayList<User.Tag>>() {}
            )
        }.subscribeOn(ThreadPools.limitScheduler)
            .subscribe({
                // Errors reading the store are ignored, so only the network chain can report a
                // failure.
                request.postSuccess(it)
            }, {})

        val disposable2 = userApi.getMusicTags().flatMap {
            val tags = it.tags.map { tag -> User.Tag(tag.id, tag.name) }
            // Disposing the store read once network tags arrive stops a slower store read from
            // posting stale tags after the fresh ones.
            disposable1.dispose()
            storage.put("recommend_tags", tags)
            Single.just(tags)
        }.subscribeOn(ThreadPools.limitScheduler)
            .subscribe({
                request.postSuccess(it)
            }, {
                request.postException(null, it)
            })
        // Only the network chain is logged on the Request.
        request.logDisposable(disposable2)

        return request
    }

    fun getRecommendImages(): Request<List<UrlInfo>> {
        val request = Request<List<UrlInfo>>()

        // cache first
        recommendImages?.let {
            request.postSuccess(it)
            return request
        }

        // A successful load fills the shared companion list, so later calls skip the network.
        val disposable = userApi.loadRecommendImages().subscribeOn(ThreadPools.limitScheduler)
            .subscribe({ response ->
                setRecommendImages(response.imageUrls)
                request.postResultWithLogId(response.imageUrls, response.statusInfo.logId)
            }, {
                request.postException(null, it)
            })
        request.logDisposable(disposable)
        return request
    }

    fun updateBackgroundImage(uid: String, urlInfo: UrlInfo): Request<UrlInfo> {
        val request = Request<UrlInfo>()
        val disposable =
            userApi.updateUserInfo(HashMap<String, String>().apply { put("bg_image_url", urlInfo.uri) })
                .flatMapObservable { response ->
                    request.logId = response.statusInfo.logId
                    loadUserWithPlaylists(response.updatedUserId).map {
                        it.backgroundUrl = response.bgImageUrl
                        accessor.userDao().saveUser(it)
                        it
                    }
                }.subscribeOn(ThreadPools.limitScheduler)
                .subscribe({
                    AccountManager.updateUser(it, ChangeType.UPDATE)
                    // The urlInfo passed in is posted, not the bgImageUrl from the response,
                    // although that is the value saved locally.
                    request.postSuccess(urlInfo)
                }, {
                    request.postException(null, it)
                })
        request.logDisposable(disposable)
        return request
    }

    fun updateAvatar(uid: String, imageFile: File): Request<User> {
        val request = Request<User>()
        val disposable =
            Single.fromCallable<Map<String, String>> {
                HashMap<String, String>().apply {
                    put(
                        "bg_image", CommonUtil.instance.fileToBase64(imageFile)
                    )
                }
            }.flatMap {
                userApi.updateUserInfo(it)
            }.flatMapObservable { response ->
                request.logId = response.statusInfo.logId
                loadUserWithPlaylists(response.updatedUserId).map {
                    // The encoded file is sent as "bg_image", and the response's bgImageUrl is
                    // stored as backgroundUrl.
                    it.backgroundUrl = response.bgImageUrl
                    accessor.userDao().saveUser(it)
                    it
                }
            }.subscribeOn(ThreadPools.limitScheduler)
                .subscribe({
                    AccountManager.updateUser(it, ChangeType.UPDATE)
                    request.postSuccess(it)
                }, {
                    request.postException(null, it)
                })

        request.logDisposable(disposable)
        return request
    }

    fun updateProfile(
        uid: String, nickname: String, imageFile: File?, tags: List<User.Tag>?, gender: Gender?
    ): Request<User> {
        val request = Request<User>()
        val disposable = Single.fromCallable<Map<String, String>> {
            HashMap<String, String>().apply {
                // nickname is always sent. Avatar, tags and gender are sent only when non-null,
                // and the server keeps its own values for the rest.
                put("nickname", nickname)
                if (imageFile != null) {
                    put("avatar", CommonUtil.instance.fileToBase64(imageFile))
                }
                if (tags != null) {
                    // Tag ids are sent as one bracketed, comma-separated string. Example: ids 3
                    // and 7 become "[3,7]".
                    put("tag_ids", tags.joinToString(prefix = "[", postfix = "]", separator = ",") {
                        it.id
                    })
                }
                if (gender != null) {
                    put("gender", gender.intValue.toString())
                }
            }
        }.flatMap {
            userApi.updateUserInfo(it)
        }.flatMapObservable { response ->
            request.logId = response.statusInfo.logId
            // The local copy mirrors only what was sent. The avatar URL is taken from the
            // response, and only when a new image was uploaded.
            loadUserWithPlaylists(response.updatedUserId).map {
                it.nickname = nickname
                if (imageFile != null) {
                    it.avatarUrl = response.avatarUrl
                }
                if (gender != null) {
                    it.gender = gender
                }
                if (tags != null) {
                    it.tags = tags
                }
                accessor.userDao().saveUser(it)
                it
            }
        }.subscribeOn(ThreadPools.limitScheduler)
            .subscribe({
                AccountManager.updateUser(it, ChangeType.UPDATE)
                request.postSuccess(it)
            }, {
                request.postException(null, it)
            })

        request.logDisposable(disposable)
        return request
    }
}
