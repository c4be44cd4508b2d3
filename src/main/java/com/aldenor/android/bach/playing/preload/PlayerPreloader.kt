/*
 * Queues media for preloading and feeds it one item at a time through a dedicated video engine
 * into a TTAVPreloader cache. preload fetches track details, copies the backup player info onto
 * the Media and puts it in mediaQueue. startQueueConsumer takes one queued item on a background
 * scheduler and hands it to MediaPreloadConsumer on the main thread, which stores it in
 * currentMedia and prepares the engine with it. VideoInfoSelector then uses currentMedia to add a
 * preloader task, and it and PreloadPlayerListener re-arm the consumer so the next item can be
 * taken.
 */
package com.aldenor.android.bach.playing.preload

import android.text.TextUtils
import android.util.Base64
import com.aldenor.android.bach.common.net.VideoEngineNetworkClient
import com.aldenor.android.bach.common.quality.QualityMapper
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.bach.playing.service.NoOpVideoEngineListener
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.setting.SettingRepository
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.Media
import com.aldenor.android.db.Track
import com.bytedance.common.utility.f
import com.ss.ttpreloader.listener.TTAVPreloaderListener
import com.ss.ttpreloader.preloader.TTAVPreloader
import com.ss.ttvideoengine.TTVideoEngine
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean

object PlayerPreloader {
    /**
     * Bounded to 10 items, so put blocks its thread while 10 items are waiting.
     */
    private val mediaQueue = ArrayBlockingQueue<Media>(10)
    private val trackRepository = TrackRepository()
    private var currentMedia : Media? = null
    private val preloader: TTAVPreloader
    private var started = false
    /**
     * True while a take from mediaQueue is pending, so at most one consumer chain waits on the
     * queue at a time.
     */
    private val consumerArmed = AtomicBoolean(false)
    /**
     * Created on first use in prepareMedia, which runs on the main thread.
     */
    private val videoEngine: TTVideoEngine by lazy {
        createEngine()
    }
    /**
     * Properties declared below this block are not yet set while it runs; the listener reads tag
     * only when a callback arrives.
     */
    init {
        val config = TTAVPreloader.getDefaultConfig()
        config.mCachePath = PlayerController.preloadDir.path
        preloader = TTAVPreloader(config)
        preloader.setPreloaderListener(object : TTAVPreloaderListener {
            override fun onLogInfo(code: Int, type: Int, info: String?) {
                f.c(tag, "onLogInfo $code $type $info")
            }

            override fun onFinishTask(what: Int, taskId: Long) {
                f.c(tag, "onFinishTask $what $taskId")
            }

        })
    }
    private val settings = SettingRepository(AppContextHolder.getApp())
    /**
     * Passed to addTask as the size argument: 500 * 1024 = 512000.
     */
    private val cacheSize = 500 * 1024
    private val tag = "Preloader"
    /**
     * Calls after the first return at once. Files are moved out of the preload directory before
     * the preloader starts and before the first item is taken.
     */
    fun start() {
        if (started) return
        started = true
        moveCachedFiles()
        preloader.start()
        startQueueConsumer()
    }

    /**
     * Each file keeps its name in musicCacheDir; a failed rename leaves the file where it is and
     * is not reported.
     */
    private fun moveCachedFiles() {
        val preloadDir = PlayerController.preloadDir
        val targetDir = PlayerController.musicCacheDir
        if (preloadDir.exists()) {
            preloadDir.listFiles()?.forEach { file ->
                try {
                    val movetoFileName = file.name
                    file.renameTo(
                        File(
                            targetDir,
                            movetoFileName
                        )
                    )
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Uses the same vid and 0 that VideoInfoSelector passes to addTask, so it finds only items
     * added there; the result may be null.
     */
    fun getPreloadItem(vid : String): com.ss.ttvideoengine.e.a? {
        val taskHandle = preloader.getTaskHandle(vid, 0)
        return preloader.getPreloaderItem(taskHandle)
    }

    private fun startQueueConsumer() {
        // If a take is already pending, the call does nothing, so repeated calls from engine
        // callbacks do not stack.
        if (!consumerArmed.compareAndSet(false, true)) return
        Observable.create(MediaQueueSource.instance)
            .subscribeOn(ThreadPools.limitScheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(MediaPreloadConsumer.instance)
    }

    /**
     * Registers the network client, VideoInfoSelector and PreloadPlayerListener on the engine, so
     * its callbacks drive task creation and re-arming.
     */
    private fun createEngine(): TTVideoEngine {
        val videoEngine = TTVideoEngine(AppContextHolder.getApp(), 0)
        videoEngine.a(18, 1)
        videoEngine.a(27, 1)
        videoEngine.a(21, 1)

        videoEngine.a(VideoEngineNetworkClient())
        videoEngine.a(VideoInfoSelector.instance)
        videoEngine.a(PreloadPlayerListener())
        videoEngine.c(false)
        return videoEngine
    }

    fun preload(media: Media, track: Track) {
        // Media without a vid is never queued.
        if (media.vid.isEmpty()) return
        // Skips media when the lookup on the vid and current quality name returns true; vid "v1"
        // with quality name "HIGH" gives "v1_HIGH".
        if (com.ss.ttvideoengine.g.a().a("${media.vid}_${settings.getQuality().name}")) {
            return
        }
        trackRepository.fetchTrackDetail(
            track,
            media.vid,
            ""
        ).addObserver(PreloadTrackCallback(media))
    }

    /**
     * Queues the media only when the result and its backupPlayerInfo are both non-null; otherwise
     * the item is dropped silently.
     */
    class PreloadTrackCallback(private val media: Media) : RequestObserver<Track>() {
        override fun onResult(data: Track?, message: ErrorCode) {
            if (data != null) {
                data.backupPlayerInfo?.let {
                    media.mediaId = it.mediaId
                    media.playerVersion = it.playerVersion
                    media.authorization = it.authorization
                    media.urlPlayerInfo = it.urlPlayerInfo
                    Observable.fromCallable(put(media))
                        .subscribeOn(ThreadPools.limitScheduler)
                        .subscribe(PreloadDoneConsumer.instance)
                }
            }
        }

        /**
         * The put runs on limitScheduler, so a full queue blocks a pool thread rather than the
         * caller of onResult.
         */
        private fun put(media : Media): Callable<Unit> {
            return Callable { mediaQueue.put(media) }
        }

        /**
         * Ignores the value; it exists only so the put has a subscriber.
         */
        class PreloadDoneConsumer : Consumer<Any> {
            companion object {
                val instance = PreloadDoneConsumer()
            }

            override fun accept(t: Any) {
            }
        }
    }

    class VideoInfoSelector : com.ss.ttvideoengine.i {
        companion object {
            val instance = VideoInfoSelector()
        }

        /**
         * Reads currentMedia, so it applies to the item most recently given to prepareMedia. It
         * returns true on every path and re-arms the consumer either way.
         */
        override fun a(ads: com.ss.ttvideoengine.c.g?): Boolean {
            val videoInfos = ads?.a?.g
            val vid = currentMedia?.vid
            if (videoInfos != null && videoInfos.isNotEmpty() && vid != null) {
                // The first entry whose name matches the media's quality wins; with no match the
                // last entry is used.
                val defaultInfo = videoInfos.last()
                var selectedInfo = defaultInfo
                for (videoInfo in videoInfos) {
                    if (videoInfo.y == currentMedia?.quality?.name) {
                        selectedInfo = videoInfo
                        break
                    }
                }

                val playUrl = selectedInfo.l

                val playType = selectedInfo.t
                val resolution = selectedInfo.f
                val resolutionType = ads!!.a.b(selectedInfo)
                val videoKey = String(Base64.decode(selectedInfo.mMainUrl, Base64.DEFAULT), Charsets.UTF_8)

                // vid_resolutionType_resolution_playType
                // vid_resolutionType_resolution_playType_playUrlHex
                val taskKey: String
                // With vid "v1", resolutionType "r", resolution "640x360" and playType 1 the key
                // is "v1_r_640x360_1", with "_" and the hex form of playUrl appended when playUrl
                // is not empty.
                if (!TextUtils.isEmpty(playUrl)) {
                    val playUrlHex = com.ss.ttvideoengine.f.b.c(playUrl)
                    taskKey = String.format("%s_%s_%s_%d_%s", vid, resolutionType, resolution, playType, playUrlHex)
                } else {
                    taskKey = String.format("%s_%s_%s_%d", vid, resolutionType, resolution, playType)
                }

                f.c(tag, "addTask $taskKey  $videoKey")
                val taskHandle =
                    preloader.addTask(
                        vid,
                        0,
                        cacheSize,
                        videoKey,
                        taskKey
                    )
                f.c(tag, "taskHandle is $taskHandle")
                // Re-arms the consumer so the next queued media can be taken after this task is
                // added.
                startQueueConsumer()

                return true

            }

            // Also re-arms when there is no video info or no current media, so the queue keeps
            // draining.
            startQueueConsumer()

            return true

        }
    }

    /**
     * Re-arms the consumer on the a and b callbacks after the base handling, so the queue does not
     * stall when selection is not reached.
     */
    class PreloadPlayerListener : NoOpVideoEngineListener() {
        override fun a(error: com.ss.ttvideoengine.f.a?) {
            super.a(error)
            startQueueConsumer()
        }

        override fun b(percent: Int) {
            super.b(percent)
            startQueueConsumer()
        }
    }

    class MediaQueueSource : ObservableOnSubscribe<Media> {
        companion object {
            val instance = MediaQueueSource()
        }

        /**
         * Each subscription blocks until one item is available, emits it and completes, so one
         * more item needs a new subscription via startQueueConsumer.
         */
        override fun subscribe(it: ObservableEmitter<Media>) {
            it.onNext(mediaQueue.take())
            it.onComplete()
        }

    }

    class MediaPreloadConsumer : Consumer<Any> {
        companion object {
            val instance = MediaPreloadConsumer()
        }

        override fun accept(t: Any) {
            // Cleared before preparing, so callbacks raised during prepareMedia can start the next
            // take.
            consumerArmed.set(false)
            prepareMedia(t as Media)
        }

        private fun prepareMedia(t: Media) {
            // Set before the engine calls so VideoInfoSelector sees this media.
            currentMedia = t

            videoEngine.g()

            videoEngine.a(QualityMapper.toResolution(t.quality))
            videoEngine.d(t.mediaId)
            videoEngine.a(t.playerVersion, t.authorization)

            videoEngine.a(object : com.ss.ttvideoengine.a_2 {
                // Ignores both arguments and returns the media's urlPlayerInfo with "&aid=APP_ID"
                // appended.
                override fun a(map: Map<String, String>?, i: Int): String {
                    return "${t.urlPlayerInfo}&aid=APP_ID"
                }
            })

            videoEngine.e()
        }

    }
}
