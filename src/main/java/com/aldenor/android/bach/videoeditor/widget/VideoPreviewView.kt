/*
 * prepare replaces any player, opens the first path looping and synchronously, hands its size to
 * the drawer on the GL thread and marks the drawer ready; stop and release undo this. The Surface
 * made from the drawer's texture in onSurfaceCreated is posted to the main thread and kept, so a
 * player opened before or after the GL surface exists gets it either way. Mask and sentences are
 * kept here and given to each new lyric effect.
 */
package com.aldenor.android.bach.videoeditor.widget

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.Surface
import com.aldenor.android.bach.playing.lyrics.Sentence
import com.aldenor.android.bach.videoeditor.lyricfilter.BaseLyricFilter
import com.aldenor.android.bach.videoeditor.media.VideoInfo
import com.aldenor.android.bach.videoeditor.render.VideoDrawer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * The lyrics video preview: a MediaPlayer decodes the background video into the SurfaceTexture of
 * a VideoDrawer, which draws each frame with the chosen lyric effect over it on this GL surface.
 * Player calls come from the main thread; drawer calls that touch GL are queued to the GL thread.
 */
class VideoPreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : GLSurfaceView(context, attrs), GLSurfaceView.Renderer {

    interface MediaPlayerErrorListener {
        fun onMediaPlayerError(e: Exception?)
    }

    private val drawer = VideoDrawer(resources)
    /**
     * Null while no video is open; only prepare and releasePlayer set it.
     */
    private var player: MediaPlayer? = null
    /**
     * Only the first path is ever played.
     */
    private var paths: List<String> = emptyList()
    private var errorListener: MediaPlayerErrorListener? = null
    private var lyricsEffect: BaseLyricFilter? = null
    private var sentences: List<Sentence>? = null
    private var mask = false
    /**
     * Used for both channels and kept, so a player made later by prepare gets it too.
     */
    private var volume = 1f
    /**
     * Made on the GL thread, stored on the main thread through post.
     */
    private var surface: Surface? = null
    private var videoInfo: VideoInfo? = null

    init {
        // A GLES 2.0 context, as the renderer's GLES20 calls need.
        setEGLContextClientVersion(2)
        setRenderer(this)
        // Redraws all the time, so the lyrics keep moving even when no new video frame arrives.
        renderMode = RENDERMODE_CONTINUOUSLY
    }

    fun setMediaPlayerErrorListener(listener: MediaPlayerErrorListener?) {
        errorListener = listener
    }

    fun setSentences(sentences: List<Sentence>) {
        this.sentences = sentences
        lyricsEffect?.setSentences(sentences)
    }

    fun setWatermark(bitmap: Bitmap?, type: Int) {
        drawer.setOverlayBitmap(bitmap, type)
    }

    /** Shows this effect instead of the one before; start restarts its clock. */
    fun setLyricsEffect(effect: BaseLyricFilter, start: Boolean) {
        // The new effect takes the stored mask and sentences, so settings made earlier carry over
        // to it.
        effect.mask = mask
        sentences?.let { effect.setSentences(it) }
        lyricsEffect = effect
        drawer.addOverlay(effect)
        if (start) {
            drawer.startOverlays()
        }
    }

    fun setLyricsFilterMask(mask: Boolean) {
        this.mask = mask
        lyricsEffect?.mask = mask
    }

    fun setVideoPath(paths: List<String>) {
        this.paths = paths
    }

    /** Opens the first path; an error goes to the error listener. */
    fun prepare() {
        val path = paths.firstOrNull() ?: return
        // Any earlier player is freed before a new one is made.
        releasePlayer()
        try {
            val mp = MediaPlayer()
            player = mp
            mp.setDataSource(path)
            // Loops, so the background repeats under lyrics that run longer than the video.
            mp.isLooping = true
            mp.setVolume(volume, volume)
            // Returning true marks the error handled, so MediaPlayer does not go on to its
            // completion callback.
            mp.setOnErrorListener { _, what, extra ->
                errorListener?.onMediaPlayerError(IllegalStateException("media player error $what, $extra"))
                true
            }
            // If the GL surface already exists it is attached now; otherwise onSurfaceCreated
            // attaches it later.
            surface?.let { mp.setSurface(it) }
            // Blocks until prepared, so the size and duration read next are known.
            mp.prepare()
            val info = VideoInfo()
            info.path = path
            info.width = mp.videoWidth
            info.height = mp.videoHeight
            info.duration = mp.duration.toLong()
            videoInfo = info
            // The info reaches the drawer on the GL thread through queueEvent.
            queueEvent { drawer.setVideoInfo(info) }
            drawer.setReady(true)
        } catch (e: Exception) {
            // A failure leaves no player behind before the exception is reported.
            releasePlayer()
            errorListener?.onMediaPlayerError(e)
        }
    }

    fun setVolume(volume: Int) {
        // The int becomes a MediaPlayer gain, where 0 is silent and 1 is full.
        this.volume = volume.toFloat()
        player?.setVolume(this.volume, this.volume)
    }

    fun start() {
        player?.start()
        // Restarts the lyric clocks together with playback.
        drawer.startOverlays()
    }

    fun pause() {
        player?.let { if (it.isPlaying) it.pause() }
    }

    fun stop() {
        drawer.setReady(false)
        releasePlayer()
    }

    fun seekTo(position: Int) {
        player?.seekTo(position)
    }

    /** The background's position in ms; throws while no video is open. */
    val curPos: Int
        get() = player?.currentPosition ?: throw IllegalStateException("no background video")

    /** Wider than high, as shown. */
    fun isWideVideo(): Boolean {
        // No video opened yet counts as not wide.
        val info = videoInfo ?: return false
        return info.showWidth > info.showHeight
    }

    fun release() {
        releasePlayer()
        // The drawer holds GL objects, so it is released on the GL thread.
        queueEvent { drawer.release() }
    }

    private fun releasePlayer() {
        player?.let {
            try {
                // Errors while releasing are ignored; the reference is dropped either way.
                it.release()
            } catch (e: Exception) {
            }
        }
        player = null
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        drawer.onSurfaceCreated(gl, config)
        // Without a texture from the drawer there is no surface to give the player.
        val texture = drawer.surfaceTexture ?: return
        val s = Surface(texture)
        // Posted to the main thread, where the player is used, so player and surface are both set
        // on that one thread.
        post {
            surface = s
            player?.setSurface(s)
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        drawer.onSurfaceChanged(gl, width, height)
        // Sends the info again after a size change, so the drawer has both the new view size and
        // the video size.
        videoInfo?.let { drawer.setVideoInfo(it) }
    }

    override fun onDrawFrame(gl: GL10?) {
        drawer.onDrawFrame(gl)
    }
}
