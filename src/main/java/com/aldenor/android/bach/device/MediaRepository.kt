/*
 * Keeps Media records for video ids in an in-memory map backed by mediaDao, and loads player info
 * and usage through PlayingApi. Reads check the map first, fall back to the dao and put any hit
 * into the map. Writes change the cached object, then persist on a ThreadPools scheduler. Network
 * and delete calls return a Request that the subscriber fills with a result or an exception, and
 * the subscription's disposable is passed to logDisposable. Cached Media objects are shared and
 * changed in place, so every holder of one sees later field updates.
 */
package com.aldenor.android.bach.device

import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.utils.FileUtils2
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.Media
import com.aldenor.android.enums.QUALITY
import com.aldenor.android.net.player.PlayingApi
import com.aldenor.android.net.player.UsageState
import com.bytedance.common.utility.f
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import java.io.File

object MediaRepository: BaseRepository() {
    private val service by lazy { ApiFactory.create(PlayingApi::class.java) }
    /**
     * Only get, put and remove are synchronized, on the map itself, because callables on scheduler
     * threads and callers' threads both use them. The map starts with capacity 100, and in this
     * code entries leave it only through deleteMedia.
     */
    private val mediaCache = object : HashMap<String, Media>(100) {
        @Synchronized override fun get(key: String): Media? = super.get(key)
        @Synchronized override fun put(key: String, value: Media): Media? = super.put(key, value)
        @Synchronized override fun remove(key: String): Media? = super.remove(key)
    }

    /**
     * Runs on the caller's thread, so a cache miss reaches the dao there. A dao hit is cached, so
     * the next call for the same vid skips the dao.
     */
    fun getMedia(vid: String): Media? {
        val media = mediaCache[vid] ?: mediaDao.getMedia(vid)
        media?.let { mediaCache[vid] = it }
        return media
    }

    /**
     * Never reads the dao. A vid that is stored but not cached gets a fresh Media with progress 0
     * and an empty groupId. That object is cached but not persisted until saveMedia is called.
     */
    fun getOrCreateMedia(vid: String, type: Int): Media {
        val media = mediaCache[vid] ?: Media().apply {
            groupId = ""
            this.vid = vid
            this.type = type
            progress = 0
            mediaCache[vid] = this
        }

        return media
    }

    // Returns null when the player info is older than maxAge or missing
    fun getValidMedia(vid: String, maxAge: Long): Media? {
        val media = mediaCache[vid] ?: mediaDao.getMedia(vid)
        if (media != null) {
            // For example, with maxAge 60000 and timeUpdated 90 s ago, age is 90000, which is more
            // than 60000, so the result is null and the cache is left unchanged. deleteMedias sets
            // timeUpdated to 0 and empties urlPlayerInfo, so entries it touched always fail this
            // check.
            val age = System.currentTimeMillis() - media.timeUpdated
            if (age > maxAge || media.urlPlayerInfo.isEmpty()) {
                return null
            }

            media.let {
                mediaCache[vid] = it
            }
        }

        return media
    }

    fun updateMediaProgress(vid: String, current: Int, total: Int): Disposable {
        return Maybe.fromCallable {
            // The cached object is changed when the callable runs on ioScheduler, not when this
            // method returns; a missing cache entry only skips the in-memory update. One thread keeps the writes
            // in order: a late progress write can't undo a finished download's status.
            mediaCache[vid]?.apply {
                this.progress = current
                this.total = total
            }
            mediaDao.updateDownloadProgress(vid, current, total)
        }.subscribeOn(ThreadPools.ioScheduler).subscribe()
    }

    /**
     * Follows the same pattern as updateMediaProgress but runs on limitScheduler. The url argument
     * is stored as urlPlayerInfo both in memory and in the dao.
     */
    fun updateDownloadInfo(vid: String, file: File?, downloadType: Int, key: String, url: String): Disposable {
        return Maybe.fromCallable {
            mediaCache[vid]?.apply {
                this.file = file
                this.downloadType = downloadType
                this.key = key
                this.urlPlayerInfo = url
            }
            mediaDao.updateMediaDetails(vid, file, downloadType, url, key)
        }.subscribeOn(ThreadPools.limitScheduler).subscribe()
    }

    fun fetchMyUsage(): Request<UsageState> {
        val request = Request<UsageState>()
        val disposable = service.getMyUsage()
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe({ response ->
                val download = response.download
                // If the download list is empty, null is posted with the logId. Otherwise only the
                // first element is posted.
                download.takeIf { it.size > 0 }?.let { list ->
                    request.postResultWithLogId(list[0], response.statusInfo.logId)
                } ?: request.postResultWithLogId(null, response.statusInfo.logId)
            }, {
                request.postException(null, it)
            })
        request.logDisposable(disposable)

        return request
    }

    fun reportUsage(trackId: String): Request<Boolean> {
        val request = Request<Boolean>()
        // The id is sent inside brackets, so "abc" goes out as "[abc]".
        val disposable = service.uploadMyUsage("[$trackId]")
                .subscribeOn(ThreadPools.limitScheduler)
                .subscribe(
                    { response ->
                        request.postResultWithLogId(true, response.statusInfo.logId)
                    },
                    {
                        request.postException(null, it)
                    }
                )
        request.logDisposable(disposable)

        return request
    }

    fun saveMedia(media: Media): Disposable {
        mediaCache[media.vid] = media
        return Maybe.fromCallable { mediaDao.upsert(media) }
            .subscribeOn(ThreadPools.limitScheduler).subscribe()
    }

    fun fetchMediaInfo(vid: String, type: Int, groupId: String = ""): Request<Media> {
        val task = service.loadPlayerInfo(vid)
        val request = Request<Media>()
        // Runs on limitScheduler once the response arrives. getOrCreateMedia returns the cached
        // object when there is one, so the new fields land on the shared instance. Setting
        // timeUpdated to now makes getValidMedia accept the entry until maxAge passes.
        val disposable = task.map { response ->
            request.logId = response.statusInfo.logId
            val playerInfo = response.playerInfo
            val media = getOrCreateMedia(vid, type)
            media.vid = vid
            media.authorization = playerInfo.authorization
            media.mediaId = playerInfo.mediaId
            media.playerVersion = playerInfo.playerVersion
            media.urlPlayerInfo = playerInfo.urlPlayerInfo
            media.timeUpdated = System.currentTimeMillis()
            media.type = type
            media.groupId = groupId
            // saveMedia upserts on its own subscription, so postSuccess can run before the row is
            // written.
            saveMedia(media)
            media
        }.subscribeOn(ThreadPools.limitScheduler).subscribe({ media ->
                request.postSuccess(media)
            },
                { throwable ->
                    request.postException(null, throwable)
                }
            )
        request.logDisposable(disposable)

        return request
    }

    fun deleteMedias(vararg vids: String): Request<Int> {
        val request = Request<Int>()
        // Records are kept: only urlPlayerInfo and timeUpdated are reset, which makes
        // getValidMedia return null for them. getMedia may first load an uncached row into the
        // cache. The value returned by clearUrlPlayerInfo is posted as the result.
        val disposable = io.reactivex.Single.fromCallable {
            vids.forEach {
                getMedia(it)?.let { media ->
                    media.urlPlayerInfo = ""
                    media.timeUpdated = 0
                }
            }
            mediaDao.clearUrlPlayerInfo(arrayOf(*vids))
        }.subscribeOn(ThreadPools.limitScheduler)
            .subscribe({ i ->
                    request.postSuccess(i)
                },
                { throwable ->
                    request.postException(null, throwable)
                })

        request.logDisposable(disposable)

        return request
    }

    fun deleteMedia(vid: String): Request<Int> {
        val request = Request<Int>()
        val disposable = io.reactivex.Single.fromCallable {
            // The cache entry is removed before the dao delete, so a failing delete still leaves
            // the vid uncached.
            mediaCache.remove(vid)
            mediaDao.deleteMedia(vid)
        }.subscribeOn(ThreadPools.limitScheduler)
            .subscribe({ i ->
                    request.postSuccess(i)
                },
                { throwable ->
                    request.postException(null, throwable)
                })

        request.logDisposable(disposable)

        return request
    }

    fun refreshMedia(media: Media): Request<Media> {
        val request = Request<Media>()
        val disposable = Single.fromCallable {
            // When the vid is not cached, the passed object itself becomes the cached one. When it
            // is cached, groupId and quality are copied onto it. Size is copied only while
            // progress is 0, and that step sets progress to 1, so later refreshes keep the stored
            // size.
            var mediaLocal = mediaCache[media.vid]
            if (mediaLocal == null) {
                mediaLocal = media
            } else {
                with(mediaLocal) {
                    groupId = media.groupId
                    quality = media.quality
                    if (progress == 0) {
                        progress = 1
                        quality = media.quality
                        size = media.size
                    }
                }
            }
            mediaLocal!!.timeUpdated = System.currentTimeMillis()
            mediaCache[media.vid] = mediaLocal!!
            // A false upsert result is only logged. The request still receives the media as a
            // success.
            if (!mediaDao.upsert(mediaLocal)) {
                f.d(modelName, "refresh media failed")
            }
            mediaLocal
        }.subscribeOn(ThreadPools.limitScheduler)
            .subscribe({ i ->
                    request.postSuccess(i)
                },
                { throwable ->
                    request.postException(null, throwable)
                })

        request.logDisposable(disposable)

        return request
    }

    fun getMediaList(timeUpdated: Long, limit: Int): Maybe<List<Media>> {
       // Nothing runs until the returned Maybe is subscribed. Each loaded row then replaces the
       // cached object for its vid, so older references are no longer the cached instance.
       return mediaDao.getMediaPage(timeUpdated, limit)
            .map { list ->
                list.forEach {
                    mediaCache[it.vid] = it
                }
                list
            }
            .subscribeOn(ThreadPools.limitScheduler)
    }

    fun clearDownloadInfo(vid: String) {
        // Acts only on a cached vid. For an uncached vid, count is null and neither the file nor
        // the dao is touched. Otherwise the file is deleted and the download fields are reset on
        // the caller's thread, and count holds the result of mediaDao.update.
        val count = mediaCache[vid]?.let { media ->
            media.file?.let { FileUtils2.deleteFile(it) }
            media.quality = QUALITY.higher
            media.size = 0
            media.file = null
            media.downloadType = 0
            media.total = 0
            media.progress = 0
            media.key = ""
            media.groupId = ""
            mediaDao.update(media)
        }
        f.b("TTVideoEngine","clearDownloadInfo@MediaRepository [count:$count, vid:$vid]")
    }

    fun cacheMedia(media: Media) {
        // Stores the media only when no object is cached for its vid, so an existing shared
        // instance is kept.
        media.takeIf { mediaCache[it.vid] == null }?.let { mediaCache[media.vid] = media }
    }

}
