/*
 * Wraps one playback engine instance and sets it up once in the constructor, either for video or
 * for audio at the saved quality, with a shared cache directory and event forwarding to AppLog.
 * Every engine callback goes through engineListener, which updates loadState, preparedVid and
 * seeking and then hands the callback to whatever listener was last set. A caller sets a listener,
 * loads media with playLocalFile or playWithPlayerInfo, then drives play, pause, seekTo and stop,
 * and calls release when done. The state queries read those cached fields rather than asking the
 * engine.
 */
package com.aldenor.android.bach.playing.service

import android.view.Surface
import com.aldenor.android.bach.common.quality.QualityMapper
import com.aldenor.android.bach.common.utils.FileUtils2
import com.aldenor.android.bach.setting.SettingRepository
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.entities.PlayerInfo
import com.aldenor.android.enums.QUALITY
import com.bytedance.common.utility.f
import com.ss.android.common.applog.AppLog
import com.ss.ttvideoengine.Resolution
import com.ss.ttvideoengine.a_2
import com.ss.ttvideoengine.d_2
import com.ss.ttvideoengine.e_2
import com.ss.ttvideoengine.log.VideoEventManager
import org.json.JSONException
import kotlin.math.roundToInt

class VideoEnginePlayer(private val isVideo: Boolean = false) {
    var vid: String? = null
    /**
     * The vid that was current when the engine last reported preparation; getDuration and
     * isPreparedFor compare it with vid.
     */
    private var preparedVid: String? = null
    /**
     * Set by seekTo and cleared by the seek callback or by a new preparation.
     */
    private var seeking: Boolean = false
    private var surface: Surface? = null
    /**
     * Last state from the engine's two-argument b callback: 0 means idle, 1 playing and 2
     * prepared. It is volatile so that reads on another thread see the latest write.
     */
    @Volatile
    private var loadState = 0
    /**
     * The outer listener. It may be null, and then engine callbacks only update local state.
     */
    private var listener: com.ss.ttvideoengine.h? = null
    private var tag = "VideoEnginePlayer"
    private val settings = SettingRepository(AppContextHolder.getApp())
    /**
     * Starts from the saved setting and changes only through setQuality. In video mode the engine
     * is set to SuperHigh regardless of this value.
     */
    var quality: QUALITY = settings.getQuality()
        private set
    private lateinit var engine: e_2
    /**
     * The code pair that isMatchingError compares against.
     */
    private var errorCode = -9990
    private var subErrorCode = 50401

    private val engineListener = object : com.ss.ttvideoengine.h {
        // Stores the state before forwarding it, so a listener that calls isPlaying or isPrepared
        // inside the callback sees the new value.
        override fun b(engine: e_2?, state: Int) {
            loadState = state
            listener?.b(engine, state)
        }

        override fun b(engine: e_2?) {
            listener?.b(engine)
        }

        override fun c(engine: e_2?) {
            // Marks the current vid as prepared, which lets getDuration ask the engine even while
            // loadState is still 0.
            preparedVid = vid
            seeking = false
            listener?.c(engine)
            f.c(tag, "onPrepard ")
        }

        override fun d(engine: e_2?, state: Int) {
            f.c(tag, "onLoadStateChanged " + state)
            listener?.d(engine, state)
        }

        override fun a(engine: e_2?) {
            f.c(tag, "onPrepare")
            listener?.a(engine)
        }

        override fun c(engine: e_2?, value: Int) {
            listener?.c(engine, value)
        }

        override fun d(engine: e_2?) {
            f.c(tag, "onCompletion")
            listener?.d(engine)
        }

        // These three callbacks are swallowed, so the outer listener never receives them.
        override fun a(engine: e_2?, value: Int, extra: Int) {}

        override fun b(value: Int) {}

        override fun a(error: com.ss.ttvideoengine.f.a) {
            f.c(tag, "onError " + error.toString())
            listener?.a(error)
        }

        override fun a(engine: e_2, value: Int) {}
    }

    init {
        if (isVideo) {
            // Video mode turns on a fixed set of engine options and the highest resolution. Audio
            // mode takes its resolution from the saved quality.
            engine = e_2(AppContextHolder.getApp(), 0)
            engine.f("video")
            engine.a(4, 2)
            engine.a(Resolution.SuperHigh)
            engine.b(true)
            engine.c(true)
        } else {
            engine = e_2(AppContextHolder.getApp(), 0)
            engine.f("audio")
            engine.c(false)
            engine.a(QualityMapper.toResolution(quality))
        }
        // Registered before any media is loaded, so every callback passes through engineListener.
        engine.a(engineListener)
        engine.a(com.aldenor.android.bach.common.net.VideoEngineNetworkClient() as com.ss.ttvideoengine.d.j)
        // Returns false on every path, including a null or empty list.
        engine.a(object : com.ss.ttvideoengine.i {
            override fun a(model: com.ss.ttvideoengine.c.g?): Boolean {
                val list = model?.a?.g
                if (list != null) {
                    if (list.isEmpty()) {
                        return false
                    }
                    var lastQuality: com.ss.ttvideoengine.c.f = list.first()
                    for (item in list) {
                        if (item.y == settings.getQuality().name) {
                            lastQuality = item
                            break
                        }
                    }

                    val size = lastQuality.l
                    return false
                } else {
                    return false
                }
            }
        })
        // Both the global cache and this engine's cache path point at musicCacheDir.
        // useBackupCachePath and useCachePath can change this later.
        com.ss.ttvideoengine.g.a(PlayerController.musicCacheDir)
        f.c(tag, "cachePath " + PlayerController.musicCacheDir)
        com.ss.ttvideoengine.g.a().a(838860800L)
        engine.a(14, 100 * 1024 * 1024)
        engine.b(PlayerController.musicCacheDir.path)
        engine.a(27, 1)
        engine.a(8, 1)
        engine.a(15, 1)
        engine.a(true)
        engine.a(0, 300)
        engine.a(28, 6)
        engine.a(18, 1)
        engine.a(21, 1)

        com.ss.ttvideoengine.g.a().b()
        com.ss.ttvideoengine.f.c.a(1, 1)
        // Each time this callback fires, it drains all pending engine events and passes each one
        // to AppLog under the key video_playq.
        VideoEventManager.instance.setListener(object : com.ss.ttvideoengine.log.b {
            override fun a() {
                val array = VideoEventManager.instance.popAllEvents()
                if (array != null) {
                    val length = array.length()
                    for (i in 0 until length) {
                        // An element that is not a JSON object is printed and skipped, and the
                        // loop goes on to the rest.
                        try {
                            f.c(tag, "AppLogEvent " + array)
                            AppLog.a(AppContextHolder.getApp(), "video_playq", array.getJSONObject(i))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

            }
        })
    }

    fun setListener(listener: com.ss.ttvideoengine.h?) {
        this.listener = listener
    }

    fun getListener(): com.ss.ttvideoengine.h? {
        return this.listener
    }

    fun setSurface(surface: Surface) {
        // Skips the engine call when an equal surface is already set, so the same surface is not
        // pushed again.
        if (this.surface == surface) {
            return
        }
        this.surface = surface
        engine.a(surface)
    }

    fun isPlaying(): Boolean {
        return loadState == 1
    }

    fun play() {
        engine.e()
    }

    fun pause() {
        engine.f()
    }

    fun stop() {
        engine.g()
    }

    fun playLocalFile(vid: String, audioPath: String?, filePath: String) {
        // vid is set before loading, so the preparation callback records this file's vid.
        this.vid = vid
        if (audioPath != null && !audioPath.isEmpty()) {
            // A null or empty audioPath loads only filePath.
            engine.c(audioPath)
        }
        engine.e(filePath)
    }

    fun playWithPlayerInfo(vid: String, data: PlayerInfo) {
        // Both mediaId and urlPlayerInfo must be non-empty. Otherwise nothing is loaded and vid
        // keeps its old value.
        if (data.mediaId.isNotEmpty() && data.urlPlayerInfo.isNotEmpty()) {
            this.vid = vid
            engine.a(data.playerVersion, data.authorization);
            engine.d(data.mediaId)
            engine.a(UrlPlayerInfoProvider(data))
        } else {
            f.d(tag, "vid:${data.mediaId} or urlPlayerInfo:${data.urlPlayerInfo} is empty")
        }
    }

    fun setQuality(quality: QUALITY) {
        this.quality = quality
        // Applies to the running engine at once, whatever mode the player was built in.
        engine.a(QualityMapper.toResolution(quality))
    }

    fun getDuration(): Int {
        // Returns 0 only when the current vid has not been prepared and the state is idle. For
        // example, after loading "b" while "a" was prepared and the state is 0, the result is 0.
        if (preparedVid != vid && isIdle()) {
            return 0;
        }
        return engine.j()
    }

    fun getLoadState(): Int {
        return loadState
    }

    fun getCurrentPosition(): Int {
        return engine.m()
    }

    fun getProgress(): Float {
        return engine.m() / engine.j().toFloat()
    }

    fun isPrepared(): Boolean {
        return loadState == 2
    }

    fun seekTo(fraction: Float) {
        seeking = true
        // For example, a duration of 200000 and a fraction of 0.5 give 100000.
        val target = getDuration() * fraction
        // roundToInt throws on NaN, so a NaN fraction seeks to 0 instead.
        val msec = if (target.isNaN()) 0 else target.roundToInt()
        engine.a(msec, object : d_2 {
            override fun a(result: Boolean) {
                f.c(tag, "seek result $result progress $fraction")
                seeking = false
            }
        })
    }

    fun isPreparedFor(vid: String?): Boolean {
        // This is true once the given vid has been prepared.
        return vid != null && vid == preparedVid
    }

    fun isIdle(): Boolean {
        return loadState == 0
    }

    fun useBackupCachePath() {
        engine.b(PlayerController.preloadDir.path)
    }

    fun useCachePath() {
        engine.b(PlayerController.musicCacheDir.path)
    }

    fun hasEnoughCache(): Boolean {
        val localCacheSize = FileUtils2.getFileSize(PlayerController.musicCacheDir)
        val diskStat = AppContextHolder.getExternalStorageSpace()
        val freeSize = diskStat?.first
            ?: -268435456L

        // unknown or negative free space counts as zero
        val diskAvailableSize = if (freeSize > 0) freeSize else 0L
        // For example, 60 MB of cache plus 30 MB of free space gives 90 MB, which is under the 100
        // MB threshold, so the result is false.
        val totalSize = localCacheSize + diskAvailableSize
        if (totalSize < 100 * 1024 * 1024) {
            return false
        }
        return true
    }

    fun release() {
        // Runs the same call as stop(), and drops the listener before the final engine call, so
        // callbacks raised during teardown reach only engineListener.
        engine.g()
        listener = null
        engine.h()
    }

    fun isMatchingError(error: com.ss.ttvideoengine.f.a): Boolean {
        // Both the main code and the sub code must match.
        return error.a  == errorCode && error.b == subErrorCode
    }

    private class UrlPlayerInfoProvider(private val info: PlayerInfo) : a_2 {
        override fun a(params: Map<String, String>?, type: Int): String {
            // Ignores both arguments and always returns the stored URL with an aid parameter
            // appended.
            return info.urlPlayerInfo + "&aid=" + "YOUR_APP_ID"
        }
    }

    companion object {
    }
}
