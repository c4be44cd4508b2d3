/*
 * Player that drives one e_2 engine for the current vid. updateVid switches videos and moves the
 * state machine, and load fetches media through Player.loadMedia. onMediaUpdated stores the result
 * and resumes the machine, and prepareEngine then configures the engine either from the cache or
 * from the fetched media. play first runs filterEngines, so every other tracked engine gets f()
 * before this engine's e().
 */
package com.aldenor.android.bach.vibefeed.player

import android.view.Surface
import android.view.SurfaceHolder
import com.aldenor.android.bach.device.MediaRepository
import com.aldenor.android.db.Media
import com.ss.ttvideoengine.a_2
import com.ss.ttvideoengine.e_2

open class PlayerBase(name: String) : Player(name), PlaybackCallback {
    override fun isEngineChanged(engine: e_2): Boolean {
        // Returns true for every engine except the one this player holds, and for all engines when
        // it holds none.
        return this.engine != engine
    }

    // 数据相关，由外部更新
    protected var engine: e_2? = null
        private set
    private var media: Media? = null
    private var position = 0L
    private var currentVid: String = ""
    private var currentMediaId: String = ""

    // ================================================
    override fun prepareEngine(): Int {
        // Without fetched media, nothing is prepared and 7 is returned.
        val media = this.media
        // 资源不存在
        if (media == null) return 7

        val engine = this.engine ?: createEngine()
        logEvent("prepareEngine")

        // 前后两次有可能是同一个资源
        val sameMedia = media.vid == currentMediaId
        // Engine setup runs only when media.vid differs from currentMediaId, which is set to
        // media.mediaId below; otherwise only prepared is reset.
        if (!sameMedia) {
            engine.g()

            engine.a(EngineListener(this, state))
            engine.a(this)
            engine.b(false)

            val cacheInfo = findCacheInfo(media.vid)
            // On a cache hit the engine inputs come from the cache entry, and c() is skipped for a
            // null or empty d. On a miss they come from the fetched media's version,
            // authorization, id and player-info URL.
            if (cacheInfo != null) {
                if (!cacheInfo.d.isNullOrEmpty()) {
                    engine.c(cacheInfo.d)
                }
                engine.e(cacheInfo.a)
            } else {
                engine.a(media.playerVersion, media.authorization)
                engine.d(media.mediaId)

                engine.a(a_2 { _, _ -> media.urlPlayerInfo + "&aid=YOUR_APP_ID" })
            }
        }
        this.engine = engine
        // prepared stays false until b(engine) is called back, so play() cannot return 3 straight
        // after preparing.
        prepared = false
        currentMediaId = media.mediaId
        return 2
    }


    override fun onMediaUpdated(vid: String, playerInfo: Media) {
        // A result for a vid that is no longer current is dropped.
        if (vid != currentVid) {
            return
        }
        val media = this.media
        // 判断数据是否更新
        // （注意，这里会对新老数据进行比较）
        positionKept = media != null && media.mediaId == playerInfo.mediaId
                && media.playerVersion == playerInfo.playerVersion
        // Example: when there is no previous media, or the mediaId or playerVersion changed,
        // positionKept is false and position goes back to 0; only an identical id and version keep
        // the position.
        if (!positionKept) position = 0
        this.media = playerInfo
        state.resume("update")
    }

    fun updateVid(vid: String) {
        if (currentVid != vid) {
            // On a vid change, media is cleared and the machine moves to 6 while currentVid still
            // holds the old vid, so anything triggered there sees the old id. Calling again with
            // the same vid changes nothing.
            this.media = null
            // 资源释放 =============
            state.moveTo(6, "updateMedia")
            positionKept = true
        }
        currentVid = vid
    }

    override fun releaseEngine() {
        logEvent("recycleEngine")
        val oldEngine = this.engine
        if (oldEngine != null) {
            // The engine is detached from both surface types; recycleEngine then removes it from
            // the shared list and calls h() again.
            oldEngine.h()
            oldEngine.a(null as SurfaceHolder?)
            oldEngine.a(null as Surface?)
            recycleEngine(currentVid, oldEngine)
        }

        prepared = false
        // An empty currentMediaId makes the next prepareEngine configure the engine again.
        currentMediaId = ""
        this.engine = null
    }

    /**
     * Returns 1 when media is already held, -1 when no vid is set, and otherwise the -2 from
     * loadMedia; the code argument is not used.
     */
    override fun load(code: Int): Int = if (media != null) {
        1
    } else if (currentVid == "") {
        -1
    } else {
        loadMedia(currentVid)
    }

    override fun isEmpty(): Boolean {
        return currentVid == ""
    }

    override fun pauseEngine() {
        engine?.f()
    }

    override fun isEnginePlaying(): Boolean {
        return engine?.d(false) ?: false
    }

    fun getCurrentPosition(): Long {
        return engine?.m()?.toLong() ?: 0L
    }

    override fun getDuration(): Long {
        return engine?.j()?.toLong() ?: 0L
    }

    override fun isReady(newCode: Int): Int {
        // Passes the requested code through only when both media and an engine exist, and returns
        // 0 otherwise.
        if (media == null || engine == null) return 0
        return newCode
    }

    fun isEngineReady(): Boolean {
        val engine = this.engine
        return engine?.k() == 1
    }

    override fun play(): Int {
        val engine = this.engine ?: return 0
        // With no filter set, the player passes itself, so isEngineChanged selects every other
        // tracked engine.
        filterEngines(filter ?: this)
        engine.e()
        // Returns 3 only when l() and k() both return 1 and prepared is set; otherwise it returns
        // -2, even though e() has already been called.
        return if (engine.l() == 1
            && engine.k() == 1
            && prepared
        ) 3 else -2
    }

    override fun releaseMedia() {
        // The next load fetches again, because media is null after this call.
        MediaRepository.deleteMedia(currentMediaId)
        media = null
    }

    override fun updateProgress() {
        val callback = this.callback ?: return
        val engine = this.engine ?: return
        // Both values come from the engine as Ints and go to onProgress unchanged; nothing is sent
        // when there is no callback or engine.
        val currentPosition = engine.m()
        val totalDuration = engine.j()
        callback.onProgress(this, currentPosition, totalDuration)
    }

    override fun a(model: com.ss.ttvideoengine.c.g): Boolean {
        return false
    }
}
