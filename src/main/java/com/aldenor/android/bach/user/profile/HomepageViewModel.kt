/*
 * Drives a profile screen by loading the user, then cover image URLs, then created playlists, then
 * collected playlists, and publishing each result into LiveData wrappers and page-state integers.
 * Whether the viewed uid equals AccountManager's session key decides, call by call, between
 * account-backed requests and per-user repository requests. Created playlists page through
 * musicCursor until they run out; after that, loadMore moves on to collected playlists through
 * refreshCursor. Activities page separately through vibeCursor. load must run first, because it
 * assigns the lateinit mldUser and eventLog and creates the wrappers that later callbacks change
 * in place.
 */
package com.aldenor.android.bach.user.profile

import android.arch.lifecycle.MutableLiveData
import android.os.Handler
import android.os.Looper
import com.aldenor.android.account.AccountManager
import com.aldenor.android.account.ChangeType
import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.architecture.BaseViewModel
import com.aldenor.android.architecture.addToDisposables
import com.aldenor.android.bach.common.datalog.datalogevents.PostSuccessEvent
import com.aldenor.android.bach.common.repository.AccountRepository
import com.aldenor.android.bach.share.LyricsPosterRepository
import com.aldenor.android.bach.user.UserRepository
import com.aldenor.android.bach.user.profile.section.MusicListDataWrapper
import com.aldenor.android.bach.user.profile.section.VibeListDataWrapper
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.CursorDataWrapper
import com.aldenor.android.common.arch.ListResource
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.extensions.withValue
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.UploadItem
import com.aldenor.android.db.User
import com.aldenor.android.db.UserActivity
import com.aldenor.android.entities.UrlInfo

class HomepageViewModel : BaseViewModel() {
    private val userRepository = UserRepository()
    private val commonRepository = AccountRepository()
    private val shareRepository = LyricsPosterRepository()

    /**
     * Assigned only in load, so reading it earlier throws. For another user it is the repository's
     * LiveData; for the signed-in user it is a new LiveData fed by account change events.
     */
    lateinit var mldUser: MutableLiveData<User>
    val mldErrorCode = MutableLiveData<ErrorCode>()
    val mldMusicListDataWrapper = MutableLiveData<MusicListDataWrapper>()
    val mldVibeListDataWrapper = MutableLiveData<VibeListDataWrapper>()
    val mldMusicState = MutableLiveData<Int>()
    val mldVibeState = MutableLiveData<Int>()

    /**
     * When true, playlist loading uses the simulate functions instead of the repositories.
     */
    private var isOffline = false
    private lateinit var eventLog: GroupEventReporter

    /**
     * Holds "0" until load replaces it, and its comparison with the session key picks the request
     * path.
     */
    var currentUid = "0"
        private set
    /**
     * Holds the same value as currentUid after load; activity loading and deletion compare this
     * one.
     */
    private var profileUid = "0"

    /**
     * Only requests for another user's created playlists send this cursor. Each OK page replaces
     * it with the returned cursor, or with an empty string if the response has none.
     */
    private var musicCursor: String = ""
    private var hasMoreMusicFlag: Boolean = true
    private var refreshCursor: String = ""
    /**
     * Set from the collected-playlist responses in refreshMusicList; loadMore reads it to decide
     * whether to fetch another collected page.
     */
    private var hasMoreVibeFlag: Boolean = true
    private var vibeCursor: String = ""

    /**
     * Bound to the main looper, so delayed simulate callbacks run where setting a LiveData value
     * is allowed.
     */
    private val mHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Both uid fields take loginUid, so every own-profile check later depends on whether loginUid
     * equals the session key.
     */
    fun load(loginUid: String, secen: SceneState) {
        currentUid = loginUid
        profileUid = loginUid
        mldUser = if (currentUid != AccountManager.getSessionKey()) {
            userRepository.getUserLiveData(loginUid)
        } else {
            val observable = AccountManager.getUserChangeObservable()
                    .subscribe({
                        // Runs only after mldUser is assigned below, since the lambda reads the
                        // property when an event arrives; changes saved off the main thread are posted.
                        mldUser.postValue(it.newUser)
                    }, {})
            observable.addToDisposables(this)

            MutableLiveData<User>().withValue(AccountManager.getCurrentUser())
        }
        eventLog = SceneLoggerFactory.create(secen)

        // postValue delivers later on the main thread, so the music wrapper's value can still be
        // null at first; loadUrlList's callback then skips loadMusic.
        val safeMusicData = MusicListDataWrapper()
        mldMusicListDataWrapper.postValue(safeMusicData)
        val safeVibeData = VibeListDataWrapper()
        mldVibeListDataWrapper.value = safeVibeData
        // page states: 0 initial, 2 failed, 3 loaded
        mldMusicState.value = 0
        mldVibeState.value = 0

        loadProfile(currentUid)
    }

    /**
     * For the signed-in user, the account refresh starts without waiting and URL loading follows
     * at once. For another user, the profile is fetched first, and a failure ends the chain with
     * music state 2.
     */
    private fun loadProfile(userId: String) {
        musicCursor = "0"
        if (userId == AccountManager.getSessionKey()) {
            AccountManager.fetchUserInfo(ChangeType.UPDATE, true)
            loadUrlList()
        } else {
            userRepository.getUser(userId).addObserver(object : RequestObserver<User>() {
                override fun onResult(t: User?, error: ErrorCode) {
                    mldErrorCode.value = error
                    if (error == ErrorCode.getOk()) {
                        mldUser.value = t
                        loadUrlList()
                    } else {
                        mldMusicState.value = 2 // fail to load profile data
                    }
                }
            })
        }
    }

    /**
     * After 3000 ms, sets both counts to 50 and appends ten created entries, each titled with the
     * list size before it was added; from an empty list the titles run "0" to "9". Re-setting the
     * same wrapper still notifies observers.
     */
    private fun simulateLoadMusic() {
        mHandler.postDelayed({
            mldMusicListDataWrapper.value?.let {
                it.createdPlayListCount = 50
                it.collectedPlayListCount = 50
                val createdLists = ArrayList<PlaylistEntity>()
                createdLists.addAll(it.createdPlayList)
                for (i in (0 until 10)) {
                    createdLists.add(PlaylistEntity().apply { title = createdLists.size.toString() })
                }
                it.createdPlayList = createdLists
                mldMusicListDataWrapper.value = it
            }
        }, 3000L)
    }

    /**
     * Uses the same delay, but sets only the collected count and appends ten untitled entries to
     * the collected list.
     */
    private fun simulateRefreshMusic() {
        mHandler.postDelayed({
            mldMusicListDataWrapper.value?.let {
                it.collectedPlayListCount = 50
                val collectedLists = ArrayList<PlaylistEntity>()
                collectedLists.addAll(it.collectedPlayList)
                for (i in (0 until 10)) {
                    collectedLists.add(PlaylistEntity())
                }
                it.collectedPlayList = collectedLists
                mldMusicListDataWrapper.value = it
            }
        }, 3000L)
    }

    /**
     * Appends one page of created playlists. When the response reports no more pages, nothing is
     * published here: the updated wrapper is the LiveData's own object, and refreshMusicList
     * publishes it along with the collected list.
     */
    private fun loadMusic() {
        if (isOffline) {
            simulateLoadMusic()
            return
        }

        (if (currentUid == AccountManager.getSessionKey()) {
            commonRepository.loadUserPlaylists(currentUid, false)
        } else {
            userRepository.getUserPlaylists(currentUid, musicCursor)
        }).addObserver(object : RequestObserver<ListResource<PlaylistEntity>>() {
            override fun onResult(t: ListResource<PlaylistEntity>?, error: ErrorCode) {
                mldErrorCode.value = error
                if (error == ErrorCode.getOk()) {
                    musicCursor = t?.cursor ?: ""
                    hasMoreMusicFlag = t?.hasMore ?: false
                    val musicList = mldMusicListDataWrapper.value
                    val concatList = ArrayList<PlaylistEntity>()
                    // Old items come first, so 20 loaded plus a page of 10 gives 30.
                    val oldList: List<PlaylistEntity> = musicList?.createdPlayList
                            ?: ArrayList()
                    concatList.addAll(oldList)
                    concatList.addAll(t?.data ?: ArrayList())
                    musicList?.let {
                        it.createdPlayList = concatList
                        // Only a negative count takes the response offset (0 if there is no
                        // response), so later pages leave a count that was already set.
                        if (it.createdPlayListCount < 0) {
                            it.createdPlayListCount = t?.offset ?: 0
                        }
                    }
                    if (hasMoreMusicFlag()) {
                        mldMusicState.value = 3 // load success
                        mldMusicListDataWrapper.value = musicList
                    } else {
                        refreshMusicList()
                    }
                } else {
                    // On error, paging stops. Created playlists already loaded keep state 3 and
                    // are republished. Otherwise, data carried with the error replaces the list
                    // and sets the count. Only when neither exists is state 2 set.
                    hasMoreMusicFlag = false
                    mldMusicListDataWrapper.value?.let {
                        if (!it.createdPlayList.isNullOrEmpty()) {
                            mldMusicState.value = 3 // state: fail: load more
                            mldMusicListDataWrapper.value?.also {
                                mldMusicListDataWrapper.value = it
                            }
                            return
                        }
                    }

                    t?.data?.let {
                        if (it.isNotEmpty()) {
                            val musicList = mldMusicListDataWrapper.value
                            val concatList = ArrayList<PlaylistEntity>()
                            concatList.addAll(it)
                            musicList?.createdPlayList = concatList
                            musicList?.createdPlayListCount = concatList.size
                            mldMusicState.value = 3 // state: success: load more
                            mldMusicListDataWrapper.value = musicList
                            return
                        }
                    }

                    mldMusicState.value = 2 // state: nothing loaded
                }
            }
        })
    }

    /**
     * Fetches one page of collected playlists, the second phase of playlist paging, and sets state
     * 3 on any OK response.
     */
    private fun refreshMusicList() {
        if (isOffline) {
            simulateRefreshMusic()
            return
        }

        (if (currentUid == AccountManager.getSessionKey()) {
            commonRepository.loadPlaylistList(currentUid, true, refreshCursor, 0)
        } else {
            userRepository.getUserCollectionPlaylists(currentUid, refreshCursor)
        }).addObserver(object : RequestObserver<ListResource<PlaylistEntity>>() {
            override fun onResult(t: ListResource<PlaylistEntity>?, error: ErrorCode) {
                mldErrorCode.value = error
                if (error == ErrorCode.getOk()) {
                    hasMoreVibeFlag = t?.hasMore ?: false
                    refreshCursor = t?.cursor ?: ""
                    val musicList = mldMusicListDataWrapper.value
                    val concatList = ArrayList<PlaylistEntity>()
                    val oldList: List<PlaylistEntity> = musicList?.collectedPlayList
                            ?: ArrayList()
                    concatList.addAll(oldList)
                    t?.data?.let {
                        for (data in it) {
                            // contains compares with equals, so old [A, B] plus page [B, C]
                            // becomes [A, B, C].
                            if (!concatList.contains(data)) {
                                concatList.add(data)
                            }
                        }
                    }
                    musicList?.let {
                        it.collectedPlayList = concatList
                        if (it.collectedPlayListCount < 0) {
                            it.collectedPlayListCount = t?.offset ?: 0
                        }
                    }
                    mldMusicState.value = 3 // load success
                    mldMusicListDataWrapper.value = musicList
                } else {
                    hasMoreVibeFlag = false
                    // On error, applies the same fallback as loadMusic, here to the collected
                    // list.
                    mldMusicListDataWrapper.value?.let {
                        if (!it.collectedPlayList.isNullOrEmpty()) {
                            mldMusicState.value = 3 // state: fail: load more
                            mldMusicListDataWrapper.value?.also {
                                mldMusicListDataWrapper.value = it
                            }
                            return
                        }
                    }

                    t?.data?.let {
                        if (it.isNotEmpty()) {
                            val musicList = mldMusicListDataWrapper.value
                            val concatList = ArrayList<PlaylistEntity>()
                            concatList.addAll(it)
                            musicList?.collectedPlayList = concatList
                            musicList?.collectedPlayListCount = concatList.size
                            mldMusicState.value = 3 // state: success: load more
                            mldMusicListDataWrapper.value = musicList
                            return
                        }
                    }

                    mldMusicState.value = 2 // state: nothing loaded
                }
            }
        })
    }

    /**
     * A non-empty URL list is accepted even with an error code, and an OK response with null data
     * stores an empty list. In both cases loadMusic runs, but only if the music wrapper already
     * has a value.
     */
    fun loadUrlList() {
        userRepository.getUserTrackImages(currentUid)
                .addObserver(object : RequestObserver<List<UrlInfo>>() {
                    override fun onResult(t: List<UrlInfo>?, error: ErrorCode) {
                        if (error == ErrorCode.getOk() || (t?.isNotEmpty() == true)) {
                            mldMusicListDataWrapper.value?.let {
                                it.favoriteTrackCoverUrls = t ?: ArrayList()
                                loadMusic()
                            }
                        } else {
                            mldMusicState.value = 2 // fail to load profile data
                        }
                    }
                })
    }

    /**
     * For the signed-in user, stores the upload items, whatever the error code, on the current
     * vibe wrapper or on a new one. It then either publishes that wrapper or, on refresh, reloads
     * activities from the start. For other users, only a refresh does anything.
     */
    fun loadVibeList(refresh: Boolean) {
        if (currentUid == AccountManager.getSessionKey()) {
            shareRepository.getUploadItems()
                    .addObserver(object : RequestObserver<List<UploadItem>>() {
                        override fun onResult(t: List<UploadItem>?, error: ErrorCode) {
                            val safeData = mldVibeListDataWrapper.value ?: VibeListDataWrapper()
                            safeData.uploadItems = t ?: ArrayList()
                            if (refresh) {
                                loadVibeItems(true)
                            } else {
                                mldVibeListDataWrapper.value = safeData
                            }
                        }
                    })
        } else {
            if (refresh) {
                loadVibeItems(true)
            }
        }
    }

    /**
     * Works only on the owner's profile. Once the server returns true, every activity whose
     * activityId2 matches is removed from a copy, and the copy is published.
     */
    fun removeVibeItem(activityId: String) {
        if (profileUid != AccountManager.getSessionKey()) {
            return
        }
        commonRepository.deleteActivity(activityId).addObserver(object : RequestObserver<Boolean>() {
            override fun onResult(t: Boolean?, error: ErrorCode) {
                if (t == true) {
                    val data = mldVibeListDataWrapper.value ?: return
                    val activities = data.userActivities.toMutableList()
                    val it = activities.iterator()
                    while (it.hasNext()) {
                        if (it.next().activityId2 == activityId) {
                            it.remove()
                        }
                    }
                    data.userActivities = activities
                    mldVibeListDataWrapper.value = data
                }
            }
        })
    }

    /**
     * A refresh clears the cursor and replaces the list; otherwise the new page is appended after
     * the existing activities. The cursor advances only when a wrapper exists.
     */
    fun loadVibeItems(refresh: Boolean) {
        if (refresh) {
            vibeCursor = ""
        }
        (if (profileUid == AccountManager.getSessionKey()) {
            commonRepository.getActivities(vibeCursor)
        } else {
            userRepository.getUserActivities(profileUid, vibeCursor)
        }).addObserver(object : RequestObserver<CursorDataWrapper<List<UserActivity>>>() {
            override fun onResult(t: CursorDataWrapper<List<UserActivity>>?, error: ErrorCode) {
                if (error == ErrorCode.getOk()) {
                    mldVibeState.value = 3
                    val vibeList = mldVibeListDataWrapper.value
                    vibeList?.also {
                        val concatList = ArrayList<UserActivity>()
                        if (!refresh) {
                            concatList.addAll(it.userActivities)
                        }
                        concatList.addAll(t?.data ?: ArrayList())
                        it.userActivities = concatList
                        mldVibeListDataWrapper.value = vibeList
                        vibeCursor = t?.cursor ?: ""
                    }
                } else {
                    // A screen that already shows activities or upload items keeps state 3; only
                    // an empty screen gets state 2.
                    val vibeList = mldVibeListDataWrapper.value
                    vibeList?.also {
                        if (it.userActivities.isNotEmpty() || it.uploadItems.isNotEmpty()) {
                            // fail: load more
                            mldVibeListDataWrapper.value = vibeList
                            mldVibeState.value = 3
                            return
                        }
                    }
                    mldVibeState.value = 2
                }
            }
        })
    }

    /**
     * An empty cursor, left by a refresh or by a response without a cursor, means there are no
     * further activity pages.
     */
    fun hasVibeCursor(): Boolean {
        return vibeCursor.isNotEmpty()
    }

    /**
     * Covers both playlist phases; activity paging is reported by hasVibeCursor.
     */
    fun hasMoreData(): Boolean {
        return hasMoreVibeFlag() || hasMoreMusicFlag()
    }

    /**
     * Pages created playlists until they run out, then collected ones; when neither flag is set,
     * nothing happens.
     */
    fun loadMore() {
        if (hasMoreMusicFlag()) {
            loadMusic()
        } else if (hasMoreVibeFlag()) {
            refreshMusicList()
        }
    }

    private fun hasMoreMusicFlag() = hasMoreMusicFlag

    private fun hasMoreVibeFlag() = hasMoreVibeFlag

    /**
     * Re-reads the item by id and logs its source and remark only on an OK response with data;
     * eventLog must already be set by load.
     */
    fun logUploadPost(uploadItem: UploadItem) {
        shareRepository.getUploadItem(uploadItem.itemId)
                .addObserver(object : RequestObserver<UploadItem>() {
                    override fun onResult(t: UploadItem?, error: ErrorCode) {
                        t?.also {
                            if (error == ErrorCode.getOk()) {
                                eventLog.logData(PostSuccessEvent().also { event ->
                                    event.group_id = it.source
                                    event.post_id = it.remark
                                })
                            }
                        }
                    }
                })
    }

    /**
     * A synced upload republishes the upload items without reloading activities.
     */
    fun refreshIfSynced(uploadItem: UploadItem) {
        shareRepository.isUploadSynced(uploadItem.itemId)
                .addObserver(object : RequestObserver<Boolean>() {
                    override fun onResult(t: Boolean?, error: ErrorCode) {
                        if (t == true) {
                            loadVibeList(false)
                        }
                    }
                })
    }

    companion object
}
