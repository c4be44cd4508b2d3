/*
 * Draws only the sentence findSentenceWithIndex returns, wrapped to textWidth and centred both
 * ways, with its alpha taken from the nearer of its two ends.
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
 * "Fade": the current sentence centred in the frame, fading in over its first FADE ms and out over
 * its last FADE ms.
 */
class CenteredLyricFilter(context: Context, lyrics: List<Sentence>?, scaleRatio: Float, type: Int)
    : BaseLyricFilter(context.resources, lyrics, scaleRatio, type) {

    private val textPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)

    init {
        textPaint.color = Color.WHITE
        // 24 dp times scale, so the text grows with the output as the margins do.
        textPaint.textSize = 24 * context.resources.displayMetrics.density * scale
        textPaint.typeface = ResourcesCompat.getFont(context, R.font.futura_lt_medium)
    }

    override fun drawLyrics(canvas: Canvas?) {
        canvas ?: return
        val now = currentPosition
        // No sentence at this position draws nothing.
        val sentence = findSentenceWithIndex(now)?.get(0) as? Sentence ?: return
        val sinceStart = now - sentence.startTime
        val untilEnd = sentence.endTime - now
        // Alpha follows the distance to the nearer end: in a 2000 ms sentence, 200 ms in gives
        // 0.5, and anywhere from 400 to 1600 ms gives 1.
        val alpha = Math.min(1f, Math.min(sinceStart, untilEnd).toFloat() / FADE)
        textPaint.alpha = (255 * Math.max(0f, alpha)).toInt()
        val layout = StaticLayout(sentence.content, textPaint, textWidth,
            Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true)
        canvas.save()
        // Centres the wrapped block: the left edge is half the width textWidth leaves free, the
        // top half the height the layout leaves free.
        canvas.translate((canvas.width - textWidth) / 2f, (canvas.height - layout.height) / 2f)
        layout.draw(canvas)
        canvas.restore()
    }

    companion object {
        const val FADE = 400
    }
}
