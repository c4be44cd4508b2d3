/*
 * Serves the lyrics poster share screens. It wraps server calls for tags, backgrounds, font styles
 * and videos in Request objects. It also runs an upload flow: save an UploadItem to the local
 * database, fetch an upload token, upload the file, then sync the result to the server. Each
 * public method creates a Request, starts an Rx chain inside apply and returns the request at
 * once, so results arrive later through its post methods. The upload methods write progress,
 * state, token and result fields onto one UploadItem so that getUploadItem can resume a failed
 * upload at the right step; a successful sync deletes the row and posts an ItemResult on EventBus.
 */
package com.aldenor.android.bach.share

import com.aldenor.android.bach.app.BachApplication
import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.device.result.ItemResult
import com.aldenor.android.bach.device.observable.ImageUploadObservable
import com.aldenor.android.bach.device.observable.VideoUploadObservable
import com.aldenor.android.bach.share.lyricsvideo.LyricsVideoPaths
import com.aldenor.android.bach.share.model.LyricsPosterVideoLocal
import com.aldenor.android.bach.share.model.LyricsPosterVideoWrapper
import com.aldenor.android.bach.share.net.LyricsPosterFontStyleResponse
import com.aldenor.android.bach.share.net.LyricsPosterShareApi
import com.aldenor.android.common.CommonUtil
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.kv.KVStorages
import com.aldenor.android.common.kv.Storage
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.UploadItem
import com.aldenor.android.entities.share.LyricsPosterFontStyle
import com.aldenor.android.entities.share.LyricsPosterImage
import com.aldenor.android.entities.share.LyricsPosterTag
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.File

class LyricsPosterRepository : BaseRepository() {

    private val lyricsPosterApi: LyricsPosterShareApi =
        ApiFactory.create(LyricsPosterShareApi::class.java)
    /**
     * The key-value store is opened on first use, and only getTagsWithCache reads or writes it.
     */
    private val storageLazy = lazy { KVStorages.openStorage(LYRICS_POSTER_STRORAGE, 0, false) }

    companion object {
        const val LYRICS_POSTER_STRORAGE = "lyrics_poster"
        /**
         * Used both as the tag argument sent to the server and as the storage key for the cached
         * tag list.
         */
        const val LYRICS_POSTER_VIDEO_TAG = "lyric_poster_video_tag"
    }

    private val storage: Storage
        get() = storageLazy.value

    /**
     * Posts the server's tags with the response log id; on failure posts the throwable with no
     * fallback value.
     */
    fun getTags(): Request<List<LyricsPosterTag>> =
        Request<List<LyricsPosterTag>>().apply {
            lyricsPosterApi.getTags()
                .subscribe(
                    {
                        postResultWithLogId(it.tags, it.statusInfo.logId)
                    }, {
                        postException(null, it)
                    }
                )

        }

    /**
     * Same as getTags but asks for the video tag set and keeps the last good list. Every success
     * overwrites the cache, and a failure posts the cached list together with the exception, so
     * the caller still has tags to show.
     */
    fun getTagsWithCache(): Request<List<LyricsPosterTag>> =
        Request<List<LyricsPosterTag>>().apply {
            lyricsPosterApi.getTags(LYRICS_POSTER_VIDEO_TAG)
                .subscribe(
                    {
                        postResultWithLogId(it.tags, it.statusInfo.logId)
                        storage.putList(LYRICS_POSTER_VIDEO_TAG, it.tags)
                    }, {
                        // The anonymous TypeToken subclass gives getList the full generic type, so
                        // Gson can rebuild LyricsPosterTag elements rather than untyped maps.
                        val cachedTags: List<LyricsPosterTag> =
                            storage.getList(
                                LYRICS_POSTER_VIDEO_TAG,
                                object : TypeToken<ArrayList<LyricsPosterTag>>() {}
                            )
                        postException(cachedTags, it)
                    }
                )
        }

    fun getBackgrounds(tagId: String): Request<List<LyricsPosterImage>> =
        Request<List<LyricsPosterImage>>().apply {
            // Errors are posted to the request as exceptions with no default value.
            lyricsPosterApi.getBackgrounds(tagId)
                .subscribe(
                    {
                        postResultWithLogId(it.images, it.statusInfo.logId)
                    }, {
                        postException(null, it)
                    }
                )
        }

    /**
     * Track-scoped variant of getBackgrounds; results and errors are posted the same way.
     */
    fun getBackgroundsForTrack(tagId: String, trackId:String): Request<List<LyricsPosterImage>> =
        Request<List<LyricsPosterImage>>().apply {
            lyricsPosterApi.getBackgrounds(tagId, trackId)
                .subscribe(
                    {
                        postResultWithLogId(it.images, it.statusInfo.logId)
                    }, {
                        postException(null, it)
                    }
                )
        }

    fun getFontStyles(): Request<List<LyricsPosterFontStyle>> =
        Request<List<LyricsPosterFontStyle>>().apply {
            lyricsPosterApi.getFontStyles()
                .subscribe(object : Observer<LyricsPosterFontStyleResponse> {
                    override fun onSubscribe(d: Disposable) {}
                    override fun onNext(t: LyricsPosterFontStyleResponse) {
                        // This response is not read for a log id, so the styles go out through
                        // postError paired with the OK error code rather than through
                        // postResultWithLogId.
                        postError(t.styles, ErrorCode.getOk())
                    }
                    override fun onError(e: Throwable) {
                        postException(null, e)
                    }
                    override fun onComplete() {}
                })
        }

    /**
     * Builds one list of wrappers. When includeLocal is 0, the bundled local videos come first,
     * followed by the server videos in response order. Example: 3 local entries and 5 remote ones
     * give 8 items, with indices 0 to 2 being local.
     */
    fun getVideos(tagId: String, includeLocal: Int): Request<List<LyricsPosterVideoWrapper>> =
        Request<List<LyricsPosterVideoWrapper>>().apply {
            lyricsPosterApi.getVideos(tagId)
                .subscribe({
                    val list = ArrayList<LyricsPosterVideoWrapper>()

                    if (includeLocal == 0) {
                        list.addAll(buildLocalVideoList())
                    }
                    it.videos.forEach {
                        list.add(LyricsPosterVideoWrapper(it))
                    }
                    postResultWithLogId(list, it.statusInfo.logId)
                }, {
                    // On a network failure with includeLocal 0, the local entries alone are posted
                    // as a result with an empty log id, so the caller still gets a usable list.
                    if (includeLocal == 0) {
                        val defaultList = ArrayList<LyricsPosterVideoWrapper>()
                        defaultList.addAll(buildLocalVideoList())
                        postResultWithLogId(defaultList,"")}
                })
        }

    /**
     * Track-scoped variant of getVideos with the same local-first ordering and the same failure
     * fallback.
     */
    fun getVideosForTrack(tagId: String, trackId: String, includeLocal: Int): Request<List<LyricsPosterVideoWrapper>> =
        Request<List<LyricsPosterVideoWrapper>>().apply {
            lyricsPosterApi.getVideos(tagId, trackId)
                .subscribe({
                    val list = ArrayList<LyricsPosterVideoWrapper>()
                    if (includeLocal == 0) {
                        list.addAll(buildLocalVideoList())
                    }
            
                    it.videos.forEach {
                        list.add(LyricsPosterVideoWrapper(it))
                    }
                    postResultWithLogId(list, it.statusInfo.logId)
                }, {
                    if (includeLocal == 0) {
                        val defaultList = ArrayList<LyricsPosterVideoWrapper>()
                        defaultList.addAll(buildLocalVideoList())
                        postResultWithLogId(defaultList,"")}
                })
        }

    /**
     * Makes one local wrapper for each id in LyricsVideoPaths.bgResIds, in that order. Each
     * wrapper pairs the cover image path with the background video file path for the same id.
     */
    private fun buildLocalVideoList() : List<LyricsPosterVideoWrapper> {
        val list = ArrayList<LyricsPosterVideoWrapper>()
        LyricsVideoPaths.bgResIds.forEach {
            val res = LyricsVideoPaths.getCoverImagePath(BachApplication.app, it)
            val video = LyricsVideoPaths.getBgFilePath(BachApplication.app, it)
            list.add(LyricsPosterVideoWrapper(LyricsPosterVideoLocal(res, video)))
        }
        return list;
    }

    /**
     * Reads every stored upload item on the limited thread pool, so the query does not run on the
     * caller's thread.
     */
    fun getUploadItems(): Request<List<UploadItem>> =
        Request<List<UploadItem>>().apply {
            db.uploadItemDao().getAllUploadItems()
                .subscribeOn(ThreadPools.limitScheduler)
                .subscribe(
                    {
                        postSuccess(it)
                    }, { postException(null, it) }
                )
        }

    /**
     * Deletes the row for uploadId and posts true if at least one row was removed, false if none
     * matched.
     */
    fun isUploadSynced(uploadId: Long): Request<Boolean> =
        Request<Boolean>().apply {
            Observable.fromCallable {
                db.uploadItemDao().deleteUploadItem(uploadId)
            }
                .subscribeOn(ThreadPools.limitScheduler)
                .subscribe(
                    {
                        postSuccess(it > 0)
                    }, { postException(null, it) }
                )
        }

    /**
     * Shared tail of the resume paths: waits for uploadCall to emit the uploaded item, stores it,
     * syncs it to the server, and on success marks the item done and deletes its row. item.state
     * picks the sync key: state 1 sends the emitted item's extra as poster_uri, and any other
     * state sends its thumb as video_vid. The lyrics are read back from the JSON stored in
     * item.name, and a null parse is sent as an empty list.
     */
    private fun startUploadSync(request: Request<UploadItem>, uploadCall: Observable<UploadItem>, item: UploadItem): Disposable {
        val dao = db.uploadItemDao()
        return uploadCall.observeOn(ThreadPools.limitScheduler)
            .flatMap {
                // Saving the emitted item first keeps its upload result in the database, so if the
                // sync fails, getUploadItem sees hasUploaded and retries only the sync.
                dao.insert(it)

                val reqParams = HashMap<String, String>()
                if (item.state == 1) {
                    reqParams["poster_uri"] = it.extra
                } else {
                    reqParams["video_vid"] = it.thumb
                }
                reqParams["track_id"] = it.url

                val token = object : TypeToken<ArrayList<String>>() {}.type
                val lyricsList = CommonUtil.instance.fromJson<ArrayList<String>>(item.name, token)
                lyricsPosterApi.syncLyricsVideo(reqParams, lyricsList ?: ArrayList())
            }
            .subscribe(
                {
                    // progress 3 marks the item finished, and remark carries the server poster id
                    // to ItemResult listeners even though the row is deleted right after.
                    item.remark = it.posterId
                    item.progress = 3
                    dao.delete(item)
                    request.postResultWithLogId(item, it.statusInfo.logId)
                    EventBus.post(ItemResult(item))
                }, {
                    // No delete happens on failure, so the row stays in place and getUploadItem
                    // can resume it later.
                    request.postException(item, it)
                }
            )
    }

    /**
     * Loads a stored upload item and resumes it from the step where it stopped. Only items with
     * progress 1 or 2 are resumed. Any other progress value, a missing row or a state other than 1
     * or 2 posts operationFailed.
     */
    fun getUploadItem(id: Long): Request<UploadItem> =
        Request<UploadItem>().apply {
            val dao = db.uploadItemDao()
            Observable.create<UploadItem> { emitter ->
                val item = dao.getUploadItem(id)
                if (item == null) {
                    // A missing row becomes an error, so the error callback below posts
                    // operationFailed instead of handing on a null item.
                    emitter.onError(NullPointerException("upload item not found"))
                } else {
                    emitter.onNext(item)
                }
            }
                .subscribeOn(ThreadPools.limitScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { item ->
                        if (item.progress == 2 || item.progress == 1) {
                            // The token counts as valid only if one was stored (title is not
                            // empty) and it was fetched less than 60 seconds ago, since duration
                            // holds the fetch time. Example: a token fetched 30,000 ms ago gives
                            // true, and one fetched 90,000 ms ago gives false.
                            val hasTOSToken = if (item.title == "") {
                                false
                            } else {
                                System.currentTimeMillis() - item.duration < 60 * 1000
                            }

                            // The upload counts as done when its result field is not empty: extra
                            // for state 1, thumb for state 2.
                            val hasUploaded = when (item.state) {
                                1 -> item.extra != ""
                                2 -> item.thumb != ""
                                else -> {
                                    postError(null, ErrorCode.operationFailed())
                                    return@subscribe
                                }
                            }

                            // With neither a fresh token nor an upload result, the flow starts
                            // again from the token: fetch a new one, store it with its fetch time,
                            // upload, then sync.
                            if (!hasTOSToken && !hasUploaded) { // 重新上传和同步
                                val syncCall = lyricsPosterApi.getVideoUploadToken(item.url).flatMap {
                                    // The token response is kept in the item's columns title,
                                    // ownerId, ownerName, coverUrl and path, so that a later
                                    // resume can reuse it; duration records the fetch time.
                                    item.title = it.uploaderInfo.token
                                    item.ownerId = it.uploaderInfo.tosHost
                                    item.ownerName = it.uploaderInfo.videoHost
                                    item.coverUrl = it.uploaderInfo.userName
                                    item.path = it.uploaderInfo.userKey
                                    item.duration = System.currentTimeMillis()
                                    dao.insert(item)
                                    when (item.state) {
                                        1 -> {
                                            ImageUploadObservable(item)
                                        }
                                        else -> {
                                            VideoUploadObservable(item)
                                        }
                                    }
                                }

                                startUploadSync(this, syncCall, item)
                            } else if (!hasUploaded && hasTOSToken) { // 没有上传成功，但是token还有效
                                val syncCall = when (item.state) {
                                    1 -> {
                                        ImageUploadObservable(item)
                                    }
                                    else -> {
                                        VideoUploadObservable(item)
                                    }
                                }

                                startUploadSync(this, syncCall, item)
                            } else { // 上传成功，但是同步失败
                                // hasUploaded is true on this branch whatever the token state, so
                                // only the sync is repeated, using the stored item as the upload
                                // result.
                                startUploadSync(this, Observable.just(item), item)
                            }
                        } else {
                            postError(null, ErrorCode.operationFailed())
                        }
                    }, {
                        postError(null, ErrorCode.operationFailed())
                    }
                )
        }

    /**
     * Creates a state-1 item, saves it, fetches an upload token for the track and stores it on the
     * item. It then uploads through ImageUploadObservable and syncs the result as poster_uri. Each
     * stage inserts the item again, so a failure at any later step leaves the token or the upload
     * result in the database for getUploadItem.
     */
    fun createVideoUpload(
        uid: String,
        file: File,
        lyricsSet: List<String>,
        trackId: String,
        editId: String
    ): Request<UploadItem> =
        Request<UploadItem>().apply {
            val item = UploadItem()
            val dao = db.uploadItemDao()
            Observable.fromCallable {
                // 本地创建 upload item
                item.apply {
                    state = 1
                    url = trackId
                    count = 0
                    name = CommonUtil.instance.toJson(lyricsSet)
                    updateTime = System.currentTimeMillis()
                    // duration starts as the creation time and is overwritten with the token fetch
                    // time below; getUploadItem compares it with the current time.
                    duration = System.currentTimeMillis()
                    createTime = 0
                    progress = 0
                    this.file = file
                    source = editId
                }
                item.apply {
                    itemId = dao.insert(item)
                }
                item
            }.subscribeOn(ThreadPools.limitScheduler)
                .observeOn(ThreadPools.limitScheduler)
                .flatMap {
                    lyricsPosterApi.getVideoUploadToken(trackId)
                }
                .flatMap {
                    item.title = it.uploaderInfo.token
                    item.ownerId = it.uploaderInfo.tosHost
                    item.ownerName = it.uploaderInfo.videoHost
                    item.coverUrl = it.uploaderInfo.userName
                    item.path = it.uploaderInfo.userKey
                    item.duration = System.currentTimeMillis()

                    dao.insert(item)

                    ImageUploadObservable(item)
                }
                .observeOn(ThreadPools.limitScheduler)
                .flatMap {
                    // it is the item emitted by the upload, and saving it keeps its extra field
                    // before the sync call.
                    dao.insert(it)

                    // 上传成功，向后台同步结果
                    val reqParams = HashMap<String, String>()
                    reqParams["poster_uri"] = it.extra
                    reqParams["track_id"] = it.url

                    // Unlike startUploadSync, this sends lyricsSet directly instead of parsing the
                    // JSON in name.
                    lyricsPosterApi.syncLyricsVideo(reqParams, lyricsSet)
                }
                .subscribe(
                    {
                        item.remark = it.posterId
                        item.progress = 3
                        // Here the event is posted before the row is deleted, and the request
                        // result is posted last.
                        EventBus.post(ItemResult(item))
                        dao.delete(item)
                        postResultWithLogId(item, it.statusInfo.logId)
                    }, {
                        postException(item, it)
                    }
                )
        }

    /**
     * Follows the same steps as createVideoUpload but for state 2: the upload goes through
     * VideoUploadObservable, and the sync sends the emitted item's thumb as video_vid.
     */
    fun createImageUpload(
        uid: String,
        file: File,
        lyricsSet: List<String>,
        trackId: String,
        editId: String
    ): Request<UploadItem> =
        Request<UploadItem>().apply {
            val item = UploadItem()
            val dao = db.uploadItemDao()
            Observable.fromCallable {
                // 本地创建 upload item
                item.apply {
                    state = 2
                    url = trackId
                    count = 0
                    name = CommonUtil.instance.toJson(lyricsSet)
                    updateTime = System.currentTimeMillis()
                    duration = System.currentTimeMillis()
                    createTime = 0
                    progress = 0
                    this.file = file
                    source = editId
                }
                item.apply {
                    itemId = dao.insert(item)
                }
                item
            }.subscribeOn(ThreadPools.limitScheduler)
                .observeOn(ThreadPools.limitScheduler)
                .flatMap {
                    lyricsPosterApi.getVideoUploadToken(trackId)
                }
                .flatMap {
                    item.title = it.uploaderInfo.token
                    item.ownerId = it.uploaderInfo.tosHost
                    item.ownerName = it.uploaderInfo.videoHost
                    item.coverUrl = it.uploaderInfo.userName
                    item.path = it.uploaderInfo.userKey
                    item.duration = System.currentTimeMillis()

                    dao.insert(item)

                    VideoUploadObservable(item)
                }
                .observeOn(ThreadPools.limitScheduler)
                .flatMap {
                    // Saving the emitted item keeps its thumb, so a failed sync can be resumed
                    // without uploading again.
                    dao.insert(it)

                    // 上传成功，向后台同步结果
                    val reqParams = HashMap<String, String>()
                    reqParams["video_vid"] = it.thumb
                    reqParams["track_id"] = it.url

                    lyricsPosterApi.syncLyricsVideo(reqParams, lyricsSet)
                }
                .subscribe(
                    {
                        item.remark = it.posterId
                        item.progress = 3
                        EventBus.post(ItemResult(item))
                        dao.delete(item)
                        postResultWithLogId(item, it.statusInfo.logId)
                    }, {
                        postException(item, it)
                    }
                )
        }
}
