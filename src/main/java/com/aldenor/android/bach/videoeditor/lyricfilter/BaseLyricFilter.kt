/*
 * Each frame, draw first runs the base pass to copy the input texture through; onDrawExtra then
 * repaints a reused ARGB bitmap with drawOverlay, uploads it to this filter's own texture and
 * blends it over with premultiplied alpha. Subclasses only implement drawLyrics: they read
 * currentPosition, from the position provider or else from the uptime clock since start, and look
 * up the sentence with findSentenceWithIndex. The sentences, watermark and highlighted flag are
 * volatile so the GL thread sees values set on another thread.
 */
package com.aldenor.android.bach.videoeditor.lyricfilter

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.opengl.GLES20
import android.opengl.GLUtils
import android.os.SystemClock
import com.aldenor.android.bach.playing.lyrics.Sentence
import com.aldenor.android.bach.videoeditor.filter.OverlayLayer
import com.aldenor.android.bach.videoeditor.utils.MatrixUtils

/**
 * A lyric effect as a GL pass: the input frame is drawn as it is, then the lyrics of the current
 * position and the watermark are drawn with a Canvas into a bitmap of the frame's size and blended
 * over it. style is the effect type (0 fade, 1 move, 2 loop, 3 erase); scale sizes text and
 * margins for the output (1 for the preview).
 */
abstract class BaseLyricFilter(
    resources: Resources,
    lyrics: List<Sentence>?,
    scaleRatio: Float,
    type: Int
) : OverlayLayer(resources) {

    val scale: Float = scaleRatio
    val style: Int = type
    /**
     * Never null: a null list becomes empty, so lookups simply find nothing.
     */
    @Volatile
    private var lyricSentences: List<Sentence> = lyrics ?: emptyList()
    @Volatile
    private var watermark: Bitmap? = null
    private var positionProvider: PositionProvider? = null
    /**
     * Base of the fallback clock; start resets it.
     */
    private var startedAt = SystemClock.uptimeMillis()
    private var lyricTexture = 0
    /**
     * Reused across frames and reallocated only when the frame size changes.
     */
    private var frame: Bitmap? = null
    /**
     * Identity, so the lyric bitmap covers the whole frame whatever matrix the input quad uses.
     */
    private val overlayMatrix = MatrixUtils.getOriginalMatrix()

    /** While the preview is not ready the lyrics are drawn dimmed. */
    @Volatile
    var highlighted = false
    /** Set by the composer when the background is wider than high. */
    var isWideVideo = false
        private set
    /** A dark veil under the lyrics (gif backgrounds). */
    var mask = false
    /** Where the watermark is drawn. */
    var offsetX = 0
    var offsetY = 0

    val sentences: List<Sentence>
        get() = lyricSentences

    fun setSentences(sentences: List<Sentence>?) {
        lyricSentences = sentences ?: emptyList()
    }

    fun setWideVideo(wide: Boolean) {
        isWideVideo = wide
    }

    fun setPositionProvider(provider: PositionProvider?) {
        positionProvider = provider
    }

    /** Restarts the clock used when no position provider is set. */
    fun start() {
        startedAt = SystemClock.uptimeMillis()
    }

    /** The watermark bitmap; a subclass may place it by setting offsetX and offsetY. */
    open fun setSourceBitmap(bitmap: Bitmap?) {
        watermark = bitmap
        if (bitmap != null) {
            // 24 dp from the top left corner, scaled: at density 2 and scale 1.5 this gives 72 px.
            offsetX = (24 * resources.displayMetrics.density * scale).toInt()
            offsetY = (24 * resources.displayMetrics.density * scale).toInt()
        }
    }

    /**
     * The provider's position when one is set, otherwise ms since start, with the Long difference
     * cut to Int.
     */
    val currentPosition: Int
        get() = positionProvider?.getPosition() ?: (SystemClock.uptimeMillis() - startedAt).toInt()

    /** The width lyrics lines wrap at. */
    open val textWidth: Int
        get() = Math.max(1, frameWidth() - (2 * 40 * resources.displayMetrics.density * scale).toInt())

    protected fun frameWidth() = if (width > 0) width else (resources.displayMetrics.widthPixels * scale).toInt()

    protected fun frameHeight() = if (height > 0) height else (resources.displayMetrics.heightPixels * scale).toInt()

    /**
     * The sentence playing at now and its index, as [sentence, index]; null before the first and
     * after the last one ends.
     */
    fun findSentenceWithIndex(now: Int): List<Any>? {
        val list = lyricSentences
        for ((index, sentence) in list.withIndex()) {
            // A sentence ends early when the next one starts before its end, so overlapping
            // sentences never both match: with 0–3000 and 2500–5000, now 2700 finds the second.
            val end = if (index + 1 < list.size) Math.min(sentence.endTime, list[index + 1].startTime) else sentence.endTime
            // Start inclusive, end exclusive; the first match in list order wins, and the next
            // sentence's start serves as an end, so the scan assumes the list is ordered by start
            // time.
            if (now >= sentence.startTime && now < end) {
                // A mixed pair: callers cast [0] to Sentence and [1] to Int.
                return listOf(sentence, index)
            }
        }
        return null
    }

    /** How far now is through the sentence, 0 to 1 (below 0 before it, above 1 after it). */
    fun getProgress(now: Int, sentence: Sentence): Float {
        val duration = sentence.endTime - sentence.startTime
        // A zero or negative length counts as complete, which also keeps the division below from
        // dividing by zero.
        if (duration <= 0) return 1f
        // Not clamped: start 1000 and end 3000 give 0.5 at now 2000 and 1.5 at now 4000.
        return (now - sentence.startTime).toFloat() / duration.toFloat()
    }

    abstract fun drawLyrics(canvas: Canvas?)

    /** Draws veil, lyrics and watermark onto the canvas, as the GL pass overlays them. */
    fun drawOverlay(canvas: Canvas) {
        if (mask) {
            // Black at 76 of 255, about 30 percent, darkens the whole frame under the lyrics.
            canvas.drawColor(Color.argb(76, 0, 0, 0))
        }
        // restoreToCount with this count also pops the optional alpha layer, whether it was pushed
        // or not.
        val count = canvas.save()
        if (!highlighted) {
            // Lyrics drawn into this layer are composited at 153 of 255, 60 percent opacity, when
            // it is restored.
            canvas.saveLayerAlpha(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), 153)
        }
        drawLyrics(canvas)
        canvas.restoreToCount(count)
        // Drawn after the restore, so the watermark keeps full opacity even while the lyrics are
        // dimmed.
        watermark?.let {
            // A recycled bitmap is skipped rather than drawn.
            if (!it.isRecycled) {
                canvas.drawBitmap(it, offsetX.toFloat(), offsetY.toFloat(), null)
            }
        }
    }

    override fun onCreate() {
        // Runs from create on the GL thread, so the texture name is made there; onDrawExtra fills
        // it every frame.
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        lyricTexture = ids[0]
    }

    override fun onDrawExtra() {
        val w = frameWidth()
        val h = frameHeight()
        // Without a size there is nothing to draw.
        if (w <= 0 || h <= 0) return
        var bitmap = frame
        // Reallocates only on a size change, recycling the old bitmap first.
        if (bitmap == null || bitmap.width != w || bitmap.height != h) {
            bitmap?.recycle()
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            frame = bitmap
        }
        // Cleared so pixels outside the lyrics stay transparent and let the frame show through.
        bitmap!!.eraseColor(Color.TRANSPARENT)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        drawOverlay(canvas)
        // This rebinds unit 0; drawQuad binds the lyric texture there again below.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lyricTexture)
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        // Uploads the whole bitmap at level 0 every frame, giving the texture the bitmap's size.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        GLES20.glEnable(GLES20.GL_BLEND)
        // Source factor ONE fits the premultiplied alpha of Android bitmaps: a pixel with alpha 0
        // leaves the frame below as it was.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // Same program and quad as the base pass, but with the lyric texture and the identity
        // matrix.
        drawQuad(GLES20.GL_TEXTURE_2D, lyricTexture, overlayMatrix)
        // Blending goes off again so later passes draw opaque.
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    override fun destroy() {
        // The program first, then the lyric texture and bitmap; each is zeroed or nulled, so a
        // repeated destroy frees nothing twice.
        super.destroy()
        if (lyricTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(lyricTexture), 0)
            lyricTexture = 0
        }
        frame?.recycle()
        frame = null
    }
}
