/*
 * Each frame draws the current sentence at 60 percent of the height, shifted right by the part of
 * its slide not yet done. While that slide runs it also draws the previous sentence, shifted left
 * by the part done, so the two lines move together across one canvas width.
 */
package com.aldenor.android.bach.videoeditor.lyricfilter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.support.v4.content.res.ResourcesCompat
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.aldenor.android.bach.R
import com.aldenor.android.bach.playing.lyrics.Sentence

/**
 * "Loop": each sentence slides in from the right over its first SLIDE ms while the one before
 * slides out to the left.
 */
class SlideLyricFilter(context: Context, lyrics: List<Sentence>?, scaleRatio: Float, type: Int)
    : BaseLyricFilter(context.resources, lyrics, scaleRatio, type) {

    private val textPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)

    init {
        textPaint.color = Color.WHITE
        textPaint.textSize = 22 * context.resources.displayMetrics.density * scale
        textPaint.typeface = ResourcesCompat.getFont(context, R.font.futura_lt_medium)
    }

    override fun drawLyrics(canvas: Canvas?) {
        canvas ?: return
        val now = currentPosition
        val found = findSentenceWithIndex(now) ?: return
        val index = found[1] as Int
        val current = found[0] as Sentence
        // Progress caps at 1 after SLIDE ms: 175 ms into a sentence gives 0.5.
        val progress = Math.min(1f, (now - current.startTime).toFloat() / SLIDE)
        val left = (canvas.width - textWidth) / 2f
        val top = canvas.height * 0.6f
        // At progress 0.5 the current line sits half a canvas width right of its resting place, at
        // half opacity.
        drawLine(canvas, current.content, left + (1f - progress) * canvas.width, top, progress)
        // The first sentence has no predecessor, and once the slide ends only the current line is
        // drawn.
        if (progress < 1f && index > 0) {
            drawLine(canvas, sentences[index - 1].content, left - progress * canvas.width, top, 1f - progress)
        }
    }

    private fun drawLine(canvas: Canvas, text: String, x: Float, y: Float, alpha: Float) {
        // alpha runs 0 to 1 and is scaled to the paint's 0 to 255.
        textPaint.alpha = (255 * alpha).toInt()
        val layout = StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true)
        canvas.save()
        canvas.translate(x, y)
        layout.draw(canvas)
        canvas.restore()
    }

    companion object {
        const val SLIDE = 350
    }
}
