/*
 * Takes one attached media from lookup to a downloaded file and reports each stage through
 * MediaService.updateState. For types 0 to 3, startFetch asks MediaRepository for media info and
 * runs a TTVideoEngine fetch. The engine callback a(g?) then picks a video entry, decodes its main
 * URL and calls doRealDownload. Type 4 goes straight to doRealDownload, whose download task
 * reports back through the c callbacks. Failure, pause, cancel and success all end in release,
 * which clears the media and moves the fetcher from activeFetchers to the recycle queue. Callers
 * therefore take instances from obtain and must call setMedia before startFetch.
 */
package com.aldenor.android.bach.device

import android.util.Base64
import android.util.SparseArray
import com.aldenor.android.bach.common.quality.QualityMapper
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.db.Media
import com.bytedance.common.utility.f
import com.ss.android.socialbase.downloader.c.c
import com.ss.android.socialbase.downloader.downloader.e
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.f.b
import com.ss.ttvideoengine.TTVideoEngine
import com.ss.ttvideoengine.a_2
import com.ss.ttvideoengine.c.g
import com.ss.ttvideoengine.h
import com.ss.ttvideoengine.i
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

class MediaFetcher(val service: MediaService, private val recycle: Boolean) : c, PlayerCallback {
    /**
     * A null value means no media is attached or the fetcher has been released. The callbacks
     * check it, so after release they skip the state updates.
     */
    private var media: Media? = null
    /**
     * Together with lastProgressTime, this throttles progress reports in b(task).
     */
    private var lastProgress: Int = 0
    private var lastProgressTime: Long = System.currentTimeMillis()

    /**
     * This is the key in activeFetchers. It is set once, when obtain creates the instance, and is
     * kept across recycling.
     */
    var fetchId: Int = 0

    fun setMedia(media: Media) {
        this.media = media
    }

    fun hasMedia(): Boolean = media != null

    /**
     * For any type other than 0 to 4, the method returns without starting anything.
     */
    fun startFetch() {
        media?.let { media ->
            when (media.type) {
                0,
                1,
                2,
                3 -> {
                    val vid = media.vid
                    MediaRepository.fetchMediaInfo(vid, media.type, media.groupId)
                        .addObserver(object : RequestObserver<Media>() {
                            override fun onResult(t: Media?, error: ErrorCode) {
                                f.e("MediaManager", "#load_player_info [vid:$vid, message:${error.message}]")
                                // Only a non-null result with the OK code goes on. That fetched
                                // Media t configures the engine, but the URL picked later is
                                // written into the attached media.
                                if (t != null && error == ErrorCode.getOk()) {
                                    fetchVideoInfo(t)
                                } else {
                                    service.updateState(media, 4)
                                    release(this@MediaFetcher)
                                }
                            }
                        })
                }
                4 -> {
                    doRealDownload(media)
                }
            }
            return
        }
        // With no media attached, the exception is handed to this call instead of being thrown.
        com.bytedance.article.common.a.h.b.a(IllegalStateException("MediaFetcher must attach a media , but mMedia is null"))
    }

    private fun fetchVideoInfo(media: Media) {
        f.b("MediaManager", "fetchVideoInfo@MediaFetcher [media:${media.vid}]")
        // All calls here go to the one lazy engine of this fetcher, and its answer arrives later
        // in a(g?).
        videoEngine.a(QualityMapper.toResolution(media.quality))
        videoEngine.g()
        videoEngine.a(media.playerVersion, media.authorization)
        videoEngine.d(media.mediaId)
        videoEngine.a(MediaUrlProvider(media))
        videoEngine.e()
    }

    /**
     * The engine is created on the first fetchVideoInfo. It is kept when the fetcher is recycled,
     * because release does not clear it.
     */
    private val videoEngine: TTVideoEngine by lazy {
        createVideoEngine()
    }

    private fun createVideoEngine() =
        TTVideoEngine(AppContextHolder.getContext(), 0).apply {
            a(27, 1)
            // This registers the fetcher with the engine under both listener types, h and i.
            a(this@MediaFetcher as h)
            a(this@MediaFetcher as i)
            c(false)
        }

    /**
     * Always returns true. A null or empty list marks the media with state 4 and releases the
     * fetcher.
     */
    override fun a(it: g?): Boolean {
        val videoInfoList = it?.a?.g
        media?.let { media ->
            f.b("MediaManager", "onFetchedVideoInfo@MediaFetcher [media:${media.vid}, ${videoInfoList?.isEmpty()}]")
            if (videoInfoList == null || videoInfoList.isEmpty()) {
                service.updateState(media, 4)
                release(this)
            } else {
                // 优先使用传进来的音质，否则取第一个
                val videoInfo = videoInfoList.find { video -> video.y == media.quality.name } ?: videoInfoList.first()
                // mMainUrl holds Base64 text, so the decoded bytes are read as UTF‑8 to get the
                // download URL.
                media.downloadUrl = Base64.decode(videoInfo.mMainUrl, Base64.DEFAULT).toString(Charsets.UTF_8)
                media.spadea = videoInfo.mSpadea
                doRealDownload(media)
            }
        }
        return true
    }

    private fun doRealDownload(media: Media) {
        // With no directory for the type, the media is marked with state 4 and progress 0, and no
        // task is started.
        val path = DownloadManager.getDirForType(media.type)
        f.b("MediaManager", "doRealDownload@MediaFetcher [media:${media.vid}] [path:$path]")
        if (path == null) {
            service.updateState(media, 4, 0)
            release(this)
            return
        }
        // ".mp4" is added only when spadea is empty: vid "abc" gives "abc.mp4" then, and "abc"
        // otherwise.
        val filename = VideoFileNamer.buildFileName(media.vid, media.spadea.isEmpty())
        val url = media.downloadUrl
        val quality = media.quality
        // The chain passes url, filename, directory path and quality name. The fetcher is attached
        // as the c listener before j() returns the id.
        val id = e.b(AppContextHolder.getContext()).b(url).a(filename).c(path.path).d(quality.name).a(false).b(true).apply {
            a(this@MediaFetcher as c)
        }.j()
        f.c("MediaManager", "#doRealDownload, download id:$id, $url, $filename, ${quality.name}")
        // The service records the vid, the id, the full target file, spadea and the url for this
        // download.
        service.registerDownload(media.vid, id, File(path, filename), media.spadea, url)
    }

    /**
     * On an engine error, the current progress is kept with a downloadFailed code. release runs
     * even when no media is attached.
     */
    override fun a(it: com.ss.ttvideoengine.f.a?) {
        media?.let { track ->
            service.updateState(track, 4, track.progress, ErrorCode.downloadFailed())
            f.e("MediaManager", "#onError, track:$track, error:$it")
        }
        release(this)
    }

    fun cancelFetch() {
        f.b("MediaManager", "cancel@LocalDownloadListener [track:${media?.vid}]")
        // release only clears this fetcher and returns it to the pool.
        release(this)
    }

    override fun a(task: b?, e: BaseException?) {
        f.d("MediaManager", "onFailed@LocalDownloadListener", e)
        media?.let { track ->
            service.updateState(track, 4, track.progress, ErrorCode.downloadFailed())
        }
        release(this)
    }

    override fun a(task: b?) {
        media?.let {track ->
            f.b("MediaManager", "onPause@LocalDownloadListener [track:${track.vid}]")
            service.updateState(track, 4)
        }
        release(this)
    }

    override fun b(task: b?) {
        f.b("MediaManager", "onProgress@LocalDownloadListener [track:${media?.vid}]")
        media?.let { track ->
            task?.let {
                // The progress is a percentage of r() over s(), worked out in floats. For example,
                // r()=512 and s()=2048 give 25.
                val progress = (it.r().toFloat() * 100 / it.s()).toInt()

                // Values that do not rise, or that come within 16 ms of the last report, are
                // dropped. For example, 25 followed by 26 ten ms later reports only 25.
                if (lastProgress < progress &&
                        System.currentTimeMillis() - lastProgressTime > 16) {
                    lastProgress = progress
                    lastProgressTime = System.currentTimeMillis()
                    service.updateState(track, 2, progress)
                }
            }
        }
    }

    override fun c(task: b?) {
        media?.let { track ->
            service.updateState(track, 4)
            f.b("MediaManager", "onCanceled@LocalDownloadListener [track:${track.vid}]")
        }
        release(this)
    }

    override fun d(task: b?) {
        f.b("MediaManager", "onFirstSuccess@LocalDownloadListener [track:${media?.vid}]")
    }

    override fun e(task: b?) {
        f.b("MediaManager", "onFirstStart@LocalDownloadListener [track:${media?.vid}]")
    }

    override fun f(task: b?) {
        f.b("MediaManager", "onPrepare@LocalDownloadListener [track:${media?.vid}]")
    }

    override fun g(task: b?) {
        media?.let { track ->
            service.updateState(track, 3, 100)
            f.b("MediaManager", "onSuccessed@LocalDownloadListener [track:${track.vid}]")
        }
        release(this)
    }

    override fun h(task: b?) {
        // The reset lets a recycled fetcher report low percentages again for a new download.
        lastProgress = 0
        f.b("MediaManager", "onStart@LocalDownloadListener [track:${media?.vid}]")
    }

    /**
     * Engine state changes are ignored.
     */
    override fun a(engine: TTVideoEngine?, state: Int) {}

    companion object {
        /**
         * incrementAndGet starts the ids at 1.
         */
        private val fetchIdGenerator = AtomicInteger()

        private val recycledFetchers = ConcurrentLinkedQueue<MediaFetcher>()
        private val activeFetchers = SparseArray<MediaFetcher>()

        /**
         * A recycled fetcher keeps the service and recycle values it was created with, so the
         * arguments apply only when a new one is built.
         */
        fun obtain(service: MediaService, recycle: Boolean = true): MediaFetcher {
            return (recycledFetchers.poll() ?: synchronized("MediaManager") {
                MediaFetcher(service, recycle).apply {
                    fetchId = fetchIdGenerator.incrementAndGet()
                }
            }).also { fetcher ->
                synchronized(activeFetchers) {
                    activeFetchers.put(fetcher.fetchId, fetcher)
                }
            }
        }

        fun release(fetcher: MediaFetcher) {
            // media is cleared before the identity check. A second release of the same fetcher
            // therefore finds it missing from activeFetchers and does not queue it twice.
            fetcher.media = null
            synchronized(activeFetchers) {
                if (activeFetchers.get(fetcher.fetchId) !== fetcher) return
                activeFetchers.remove(fetcher.fetchId)
                recycledFetchers.add(fetcher)
            }
        }
    }

    private class MediaUrlProvider(private val media: Media) : a_2 {
        /**
         * params and type are ignored, and the URL is always urlPlayerInfo with an aid parameter
         * appended.
         */
        override fun a(params: MutableMap<String, String>?, type: Int): String {
            return "${media.urlPlayerInfo}&aid=YOUR_APP_ID"
        }
    }
}
