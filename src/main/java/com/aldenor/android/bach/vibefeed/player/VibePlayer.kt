/*
 * Plays an OwnerVibe as a list of PlaybackItems, an optional background track and an optional
 * video, each driven by its own engine, with video items drawn onto a TextureView. setVibe
 * releases earlier engines and rebuilds the list. load asks loadMedia for any missing Media, and
 * onMediaUpdated stores what arrives. prepareEngine creates and configures an engine per item, and
 * play starts them all. Surface callbacks and media updates call resume or moveTo(4) on the shared
 * state, while updateProgress reports the first item's position.
 */
package com.aldenor.android.bach.vibefeed.player

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.TextureView
import com.aldenor.android.db.Media
import com.aldenor.android.db.OwnerVibe
import com.ss.ttvideoengine.d_2
import com.ss.ttvideoengine.e_2
import com.ss.ttvideoengine.h
import com.ss.ttvideoengine.i
import java.util.LinkedList

class VibePlayer(view: TextureView) : Player("VibePlayer"), TextureView.SurfaceTextureListener, PlaybackCallback, d_2 {
    companion object {
        // Placeholder vibe used until a real one is set
        private val defaultVibe = OwnerVibe()
    }

    /**
     * Seeded from the vibe's video info in setVibe and overwritten by the engine size callback
     * a(engine, width, height).
     */
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0
    /**
     * Set by onSurfaceTextureAvailable and cleared on destroy; onSurfaceTextureUpdated does its
     * work only while this is null.
     */
    private var surfaceTexture: SurfaceTexture? = null
    /**
     * Used only to tag the reasons passed to state.resume.
     */
    private val viewId = view.hashCode()

    /**
     * One stream of the vibe: vid keys media loading, cache lookup and recycling; engine and media
     * start null and are filled by prepareEngine and onMediaUpdated; lastUpdateVid holds the vid
     * the engine was last configured for.
     */
    class PlaybackItem(
        val vid: String,
        val startPosition: Int,
        val duration: Long,
        val isVideo: Boolean = false,
        var engine: e_2? = null,
        var media: Media? = null,
        var lastUpdateVid: String = "")

    /**
     * Order matters: only the first item gets the prepare listener and decides play's result and
     * progress; with play type 2 the background track is first.
     */
    private val items = LinkedList<PlaybackItem>()
    private var currentVibe: OwnerVibe = defaultVibe

    init {
        view.surfaceTextureListener = this
        // Makes filterEngines in play consult isEngineChanged on this player.
        setEngineFilter(this)
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
    }

    /**
     * Attaches a fresh Surface to every video item's engine and resumes the state, without storing
     * the texture.
     */
    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
        if (this.surfaceTexture != null) {
            return
        }
        items.forEach {
            if (it.isVideo) {
                it.engine?.a(Surface(surfaceTexture))
            }
        }
        PlayerLog.log(this, "onSurfaceTextureUpdated")
        state.resume("$viewId#onSurfaceTextureUpdated")
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        // Clearing the field lets onSurfaceTextureUpdated attach surfaces again; returning true
        // lets the TextureView release the texture itself.
        this.surfaceTexture = null
        state.moveTo(4)
        PlayerLog.log(this, "onSurfaceTextureDestroyed")
        return true
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // Stored first so later frame updates skip onSurfaceTextureUpdated's attach step.
        this.surfaceTexture = surfaceTexture
        items.forEach {
            if (it.isVideo) {
                it.engine?.a(Surface(surfaceTexture))
            }
        }
        state.resume("$viewId#surfaceCreated")
    }

    /**
     * True for any engine that none of the current items holds.
     */
    override fun isEngineChanged(engine: e_2): Boolean {
        return !items.any { it.engine == engine }
    }

    override fun a(engine: e_2, width: Int, height: Int) {
        super.a(engine, width, height)
        videoWidth = width
        videoHeight = height
    }

    /**
     * Releasing first empties items, so items from two vibes are never mixed. Background items use
     * the track title as vid. Any playType other than 0, 1 or 2 leaves items empty. Example: type
     * 2 with no bgTrack yields only the video item, which then becomes first.
     */
    fun setVibe(vibe: OwnerVibe, playType: Int) {
        this.currentVibe = vibe
        releaseEngine()
        // 0: background track only, 1: video only, 2: background track and video
        when(playType) {
            0 -> {
                vibe.bgTrack?.apply {
                    items.add(PlaybackItem(title, vibe.bgTrackStartTime.toInt(), vibe.bgTrackDuration))
                }
            }
            1 -> {
                vibe.videoInfo.let { videoInfo ->
                    videoWidth = videoInfo.width
                    videoHeight = videoInfo.height
                    items.add(PlaybackItem(videoInfo.vid, 0, videoInfo.duration, true))
                }
            }
            2 -> {
                vibe.bgTrack?.apply {
                    items.add(PlaybackItem(title, vibe.bgTrackStartTime.toInt(), vibe.bgTrackDuration))
                }
                vibe.videoInfo.let { videoInfo ->
                    videoWidth = videoInfo.width
                    videoHeight = videoInfo.height
                    items.add(PlaybackItem(videoInfo.vid, 0, videoInfo.duration, true))
                }
            }
        }
    }

    /**
     * Every item whose vid matches gets the media, then the state is resumed.
     */
    override fun onMediaUpdated(vid: String, playerInfo: Media) {
        items.forEach {
            if (it.vid == vid) {
                it.media = playerInfo
            }
        }
        state.resume("updatePlayerInfo")
    }

    /**
     * Counts items that have both media and engine, stopping at the first incomplete one. Complete
     * lists, including an empty one, return target; otherwise the result is -2 for target 3 and 0
     * for any other target. Example: two items, second lacking an engine, target 3: count 1,
     * returns -2.
     */
    override fun isReady(target: Int): Int {
        var state = 0
        var readCount = 0
        for (item in items) {
            if (item.media == null || item.engine == null) {
                if (target == 3) {
                    state = -2
                }
                break
            }
            readCount++
        }
        PlayerLog.log(this, "isReady", "target:$target, state:$state, count:$readCount")
        return if (readCount == items.size) {
            target
        } else {
            state
        }
    }


    /**
     * Each engine gets h() and has both surface holder and surface detached before recycleEngine
     * takes it back under its item's vid; loading and attached flags are cleared and items
     * emptied.
     */
    override fun releaseEngine() {
        PlayerLog.log(this, "recycleEngine")
        items.forEach {
            it.engine?.let { engine ->
                engine.h()
                engine.a(null as SurfaceHolder?)
                engine.a(null as Surface?)
                recycleEngine(it.vid, engine)
            }
        }
        setLoading(false)
        setAttached(false)
        items.clear()
    }

    /**
     * Returns 7 as soon as an item lacks media, keeping engines already created for earlier items.
     * Engines are created lazily and reconfigured only when lastUpdateVid differs from vid, so a
     * second call for the same vid reuses the setup.
     */
    override fun prepareEngine(): Int {
        PlayerLog.log(this, "prepareEngine")
        items.forEach {
            val media = it.media ?: return 7
            val engine = it.engine ?: createEngine().also { engine ->
                it.engine = engine
            }
            // Only reconfigure the engine when it was last set up for another vid
            if (it.lastUpdateVid != it.vid) {
                engine.g()
                engine.a(this as i)
                engine.b(false)
                // A cache hit configures from the cached entry (d only when non-empty, then a); a
                // miss sets version, authorization and media id and installs a MediaUrlProvider.
                val cacheInfo = findCacheInfo(it.vid)
                if (cacheInfo != null) {
                    if (!cacheInfo.d.isNullOrEmpty()) {
                        engine.c(cacheInfo.d)
                    }
                    engine.e(cacheInfo.a)
                } else {
                    engine.a(media.playerVersion, media.authorization)
                    engine.d(media.mediaId)
                    engine.a(MediaUrlProvider(media))
                }
                it.lastUpdateVid = it.vid
            }
        }

        // Only the first item's startPosition is applied at prepare time through PrepareListener.
        items.firstOrNull()?.let {
            it.engine?.a(PrepareListener(it, this@VibePlayer, state) as h)
        }
        setLoading(false)
        // 2 is returned only after every item has media and a configured engine.
        return 2
    }

    override fun isEmpty(): Boolean {
        return currentVibe == defaultVibe
    }

    /**
     * Returns -1 while no vibe is set. Every call re-requests loadMedia for each item still
     * lacking media; 1 only when all items already had media, else -2. Example: track loaded,
     * video not: loadMedia(video vid), returns -2.
     */
    override fun load(target: Int): Int {
        if (currentVibe == defaultVibe) {
            return -1
        }
        var readCount = 0
        items.forEach {
            if (it.media == null) {
                loadMedia(it.vid)
            } else {
                readCount++
            }
        }
        return if (readCount == items.size) {
            1
        } else {
            -2
        }
    }

    /**
     * Starts each engine with e(); an item without an engine returns -2 at once, leaving earlier
     * engines started. Success (3) needs the first engine's l() and k() to be 1 and isPlayable()
     * to be true; anything else gives -2.
     */
    override fun play(): Int {
        filterEngines(this)
        var count = 0
        items.forEach {
            val engine = it.engine ?: return -2
            engine.e()
            count++
        }
        PlayerLog.log(this, "play", "playCount:$count, size:${items.size}")
        if (count == items.size) {
            items.first().engine?.apply {
                return if (l() == 1 && k() == 1 && isPlayable()) {
                    3
                } else {
                    -2
                }
            }
            return -2
        } else {
            items.forEach {
                it.engine?.f()
            }
        }
        return -2
    }

    /**
     * Calls f() on every item that holds an engine; items without one are skipped.
     */
    override fun pauseEngine() {
        items.forEach {
            it.engine?.f()
        }
    }

    override fun a(success: Boolean) {
    }

    fun getCurrentPosition(): Long {
        return 0L
    }

    /**
     * Reports only the first item, and only while its engine's k() is 1. Position is measured from
     * startPosition: start 1000, m() 4500, duration 3000 gives 3500 > 3000, so it seeks back to
     * 1000 yet still reports 3500 this tick.
     */
    override fun updateProgress() {
        super.updateProgress()
        if (items.isEmpty()) {
            return
        }
        items.first().let {
            val engine = it.engine ?: return
            val callback = this.callback ?: return
            if (engine.k() != 1) {
                return
            }
            var position = engine.m() - it.startPosition
            val duration = it.duration.toInt()
            // Loop back to the start position once the clip duration is exceeded
            if (position > duration) {
                engine.a(it.startPosition, this)
            }
            callback.onProgress(this, position, duration)
        }
    }

    override fun setPlayerState(event: Int) {
        super.setPlayerState(event)
    }

    /**
     * After the base b handling, seeks to a positive startPosition only if the engine is still
     * before it; start 5000 at position 0 seeks, start 0 never seeks.
     */
    class PrepareListener(private val item: PlaybackItem, player: Player, state: PlayerState) : EngineListener(player, state) {

        override fun b(engine: e_2) {
            super.b(engine)
            if (item.startPosition > 0) {
                if (item.startPosition > engine.m()) {
                    engine.a(item.startPosition, this)
                }
            }
        }
    }
}
