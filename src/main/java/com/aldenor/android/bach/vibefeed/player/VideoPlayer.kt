/*
 * Single-engine video player drawing onto a TextureView, building on PlayerBase, which holds the
 * engine and the playback steps. Surface callbacks bind a new Surface to the engine and resume the
 * shared state. prepareEngine rebinds the stored texture after the base prepare, and isReady holds
 * back target 3 until a texture exists. When maxDuration is positive, the prepared callback
 * applies extra engine options before the base handler runs.
 */
package com.aldenor.android.bach.vibefeed.player

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import com.ss.ttvideoengine.e_2
import com.ss.ttvideoengine.i

open class VideoPlayer(
    view: TextureView,
            private val maxDuration: Int = -1) : PlayerBase("VideoPlayer"), TextureView.SurfaceTextureListener, i {
    private var width: Int = 0
    private var height: Int = 0
    private var surfaceTexture: SurfaceTexture? = null
    private val viewId = view.hashCode()

    init {
        view.surfaceTextureListener = this
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
    }

    /**
     * Acts only before a texture is stored and stores it only when an engine exists, yet always
     * resumes the state.
     */
    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
        if (this.surfaceTexture != null) {
            return
        }
        engine?.let {
            it.a(Surface(surfaceTexture))
            this.surfaceTexture = surfaceTexture
        }
        PlayerLog.log(this, "onSurfaceTextureUpdated")
        state.resume("$viewId#onSurfaceTextureUpdated")
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        this.surfaceTexture = null
        state.moveTo(4)
        PlayerLog.log(this, "onSurfaceTextureDestroyed")
        return true
    }

    /**
     * Gives -2 only when the base result differs from target, no texture is stored and target is
     * 3; every other case returns target, even a non-matching base result.
     */
    override fun isReady(target: Int): Int {
        val result = super.isReady(target)
        if (result != target
                && surfaceTexture == null
                && target == 3) {
            return -2
        }
        return target
    }

    /**
     * The texture is kept even without an engine, so prepareEngine can bind it afterwards.
     */
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        if (this.surfaceTexture != null) {
            return
        }
        this.surfaceTexture = surfaceTexture
        engine?.a(Surface(surfaceTexture))
        PlayerLog.log(this, "onSurfaceTextureAvailable")
        state.resume("$viewId#onSurfaceTextureAvailable")
    }

    override fun prepareEngine(): Int {
        val result = super.prepareEngine()
        val surface = surfaceTexture
        if (surface != null) {
            // The base prepare may switch engine, so the held texture is rebound to it
            // afterwards.
            engine?.a(Surface(surface))
        }
        return result
    }

    /**
     * Video size comes from n() and o(); options are applied before the base handler sees the
     * prepared engine.
     */
    override fun b(engine: e_2) {
        PlayerLog.log(this, "$viewId#onPrepared")
        width = engine.n()
        height = engine.o()
        configureEngine(engine)
        super.b(engine)
    }

    override fun a(engine: e_2, width: Int, height: Int) {
        super.a(engine, width, height)
        this.width = engine.n()
        this.height = engine.o()
    }

    // Applies the engine options used when a maximum duration is set
    private fun configureEngine(engine: e_2) {
        // With the default maxDuration of -1, or any value up to 0, the engine is left unchanged.
        if (maxDuration > 0) {
            engine.a(24, 0)
            engine.a(25, 2000)
            engine.c(true)
        }
    }
}
