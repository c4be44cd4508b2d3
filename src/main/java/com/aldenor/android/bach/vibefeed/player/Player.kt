/*
 * Base for feed players. It owns a PlayerState machine, forwards status to a PlayerCallback and
 * fetches media info through MediaRepository. start, pause and stop only move the state machine,
 * and the machine and EngineListener then call the abstract hooks that subclasses implement. The
 * companion keeps one list of the engines created by every player, so filterEngines and releaseAll
 * also reach engines that other instances hold. Fetch results come back asynchronously and either
 * move the state machine or reach onMediaUpdated.
 */
package com.aldenor.android.bach.vibefeed.player

import com.aldenor.android.bach.common.quality.QualityMapper
import com.aldenor.android.bach.device.MediaRepository
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.arch.Resource
import com.aldenor.android.db.Media
import com.aldenor.android.enums.QUALITY
import com.ss.ttvideoengine.e_2
import com.ss.ttvideoengine.i
import java.util.LinkedList

abstract class Player(val name: String = "Player") : i {
    /**
     * 回调接口
     */
    var callback: PlayerCallback? = null
        private set
    var filter: PlaybackCallback? = null
        private set

    //状态机
    val state = PlayerState(this)
    /**
     * Set to true by b(engine) and reset to false by PlayerBase when it prepares or releases an
     * engine; PlayerBase.play returns 3 only while it is true.
     */
    var prepared: Boolean = false
    var positionKept: Boolean = true
        protected set

    /**
     * Vids whose fetch is still in flight, so a second loadMedia for the same vid does not start
     * another request.
     */
    private val pendingVids = LinkedList<String>()

    // =============== invoke interface ==========================
    open fun start() {
        // With no vid there is nothing to play, so the state machine is not moved.
        if (isEmpty()) return
        state.moveTo(3, "start")
    }

    open fun pause() {
        state.moveTo(4, "pause")
    }

    open fun stop() {
        state.moveTo(6, "recycle")
    }

    /**
     * 当前状态异常
     * @return true:无法使用
     */
    fun needsReset(): Boolean {
        // States 1, 2, 3 and 7 count as usable; any other code, including codes not listed, needs
        // a reset.
        return when (state.getCurrentState()) {
            1, 2, 3, 7 -> false
            else -> true
        }
    }

    open fun setPlayerCallback(listener: PlayerCallback) {
        callback = listener
    }

    fun setEngineFilter(filter: PlaybackCallback) {
        this.filter = filter
    }

    /**
     * 通知Controller状态变化
     */
    open fun notifyStatus(code: Int) {
        callback?.onStatus(this, code)
    }

    // ============== engine flags and hooks (the state machine and EngineListener call them) =====
    private var loading = false
    private var attached = false

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    /**
     * Set once an engine renders; play() reports PLAYING only then.
     */
    fun setAttached(attached: Boolean) {
        this.attached = attached
    }

    /**
     * Both flags must hold: an attached engine that is still loading is not playable.
     */
    fun isPlayable(): Boolean = attached && !loading

    // feed videos start over when they end
    fun isLooping(): Boolean = true

    open fun setPlayerState(event: Int) {
        state.moveTo(event, "setPlayerState")
    }

    // the video size changed
    open fun a(engine: e_2, width: Int, height: Int) {}

    // the engine is prepared: play() may report PLAYING from now on
    open fun b(engine: e_2) {
        prepared = true
    }

    fun onStatusException() {
        logEvent("onStatusException")
    }

    // reached through PAUSED -> COMPLETED
    open fun complete() {}

    fun logTag(): String = name

    fun stateInfo(): String = state.toString()


    // ============== media =============================

    /**
     * 同步查询已缓存的视频
     */
    protected fun findCacheInfo(vid: String): com.ss.ttvideoengine.c.e? {
        // Tries the highest-quality key first and then the higher one; each key is the vid, an
        // underscore and the resolution from QualityMapper. Returns null when neither key is
        // cached.
        val videoEngineCacheHelper = com.ss.ttvideoengine.g.a()
        var cacheInfo = videoEngineCacheHelper.b("${vid}_${QualityMapper.toResolution(QUALITY.highest)}")
        if (cacheInfo != null) return cacheInfo
        cacheInfo = videoEngineCacheHelper.b("${vid}_${QualityMapper.toResolution(QUALITY.higher)}")
        return cacheInfo
    }

    /**
     * 从服务器读取播放地址
     */
    protected fun loadMedia(vid: String): Int {
        // The duplicate path and the normal path both return -2, so callers cannot tell a new
        // request from a repeated one.
        logEvent("loadStart")
        // 加载中
        if (vid in pendingVids) return -2
        pendingVids.add(vid)

        val liveData = MediaRepository.fetchMediaInfo(vid, 2)
        liveData.addObserver(object : RequestObserver<Media>() {
            override fun onResult(playerInfo: Media?, error: ErrorCode) {
                val resource = Resource<Media>(playerInfo)
                resource.errorCode = error
                resource.logId = liveData.logId

                // A fetch error moves the machine to -1 and a successful empty result moves it to
                // 0; only real data reaches onMediaUpdated.
                if (error != ErrorCode.getOk()) {
                    state.moveTo(-1, "loadFailed")
                } else if (playerInfo != null) {
                    onMediaUpdated(vid, playerInfo)
                } else { // 没有发生错误，但没有返回数据
                    state.moveTo(0, "loadIdle")
                }
                // The vid is removed only after the result is handled, so a loadMedia for the same
                // vid reached during that handling returns -2 without fetching.
                pendingVids.remove(vid)
                logEvent("loadFinished")
            }
        })
        return -2
    }

    protected abstract fun onMediaUpdated(vid: String, playerInfo: Media)

    // ===============  用于实现的接口  ==================
    open fun onEngineReady(engine: e_2) {

    }

    open fun onEngineEvent(engine: e_2, ev: Int, info: Int) {

    }

    override fun a(model: com.ss.ttvideoengine.c.g): Boolean {
        return false
    }

    /**
     * 实现下列方法来处理不同的状态
     *
     */
    abstract fun load(code: Int): Int
    abstract fun prepareEngine(): Int
    abstract fun play(): Int
    abstract fun isReady(target: Int): Int

    abstract fun releaseEngine()
    abstract fun pauseEngine()
    open fun releaseMedia() {

    }
    open fun updateProgress() {

    }

    /**
     * @return true 已经无需加载了
     */
    abstract fun isEmpty(): Boolean


    /**
     * 提供获取Player资源位置和播放进度的接口
     */
    open fun getDuration(): Long = 0L
    /**
     * This default reads the state machine; PlayerBase asks its engine instead.
     */
    open fun isEnginePlaying(): Boolean {
        return state.getCurrentState() == 3
    }


    companion object {
        // 以下是引擎相关的资源

        private val engines = LinkedList<e_2>()
        private val engineFactory = EngineFactory.instance
        /**
         * Each engine built here stays in the shared list until recycleEngine or releaseAll
         * removes it; filterEngines never sees an engine that was not made here.
         */
        fun createEngine(): e_2 {
            val engine = engineFactory.createEngine()
            engines.add(engine)
            return engine
        }

        fun recycleEngine(vid: String, engine: e_2) {
            // The engine leaves the list before h() runs, so later filterEngines and releaseAll
            // calls skip it; the monitor is tagged with the given vid.
            engines -= engine
            engine.h()
            engine.a(PlaybackRecycleMonitor(vid))
        }

        fun releaseAll() {
            // h() is called on each tracked engine and then the list is emptied; a player that
            // still holds a reference keeps it.
            engines.forEach { it.h() }
            engines.clear()
        }

        /**
         * 暂停filter返回true的engine
         */
        fun filterEngines(filter: PlaybackCallback) {
            // f() is called on each listed engine for which the filter returns true; with
            // PlayerBase as the filter, every engine except its own qualifies.
            engines.forEach {
                if (filter.isEngineChanged(it)) it.f()
            }
        }

    }
}
