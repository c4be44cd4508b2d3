/*
 * Builds a stack upward from a baseline two thirds of the way down: the current sentence is laid
 * out first with its bottom on that line, then each earlier one above it, lineGap apart. It stops
 * after MAX_LINES lines, at the first sentence, or once the stack reaches the top edge.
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
 * "Move": the lyrics line by line from the lower third upward; the current sentence in full white
 * rises into place over its first RISE ms, the earlier ones stacked above it, fainter each line.
 */
class StackedLyricFilter(context: Context, lyrics: List<Sentence>?, scaleRatio: Float, type: Int)
    : BaseLyricFilter(context.resources, lyrics, scaleRatio, type) {

    private val textPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
    private val lineGap = 12 * context.resources.displayMetrics.density * scale

    init {
        textPaint.color = Color.WHITE
        textPaint.textSize = 20 * context.resources.displayMetrics.density * scale
        textPaint.typeface = ResourcesCompat.getFont(context, R.font.futura_lt_medium)
    }

    override fun drawLyrics(canvas: Canvas?) {
        canvas ?: return
        val now = currentPosition
        val found = findSentenceWithIndex(now) ?: return
        val index = found[1] as Int
        val current = found[0] as Sentence
        val rise = Math.min(1f, (now - current.startTime).toFloat() / RISE)
        // The baseline starts two gaps lower and rises as the line fades in: at rise 0.5 it sits
        // one gap below its final place.
        var bottom = canvas.height * 2f / 3f + (1f - rise) * lineGap * 2
        val left = (canvas.width - textWidth) / 2f
        var line = index
        // bottom is checked before each layout, so the last line drawn may reach past the top
        // edge.
        while (line >= 0 && index - line < MAX_LINES && bottom > 0) {
            // Earlier lines fade with distance: one back gets 255 * 3 / 5 = 153, two back 102,
            // three back 51.
            val alpha = if (line == index) 255 * rise else 255f * (MAX_LINES - (index - line)) / (MAX_LINES + 1)
            textPaint.alpha = alpha.toInt()
            val layout = StaticLayout(sentences[line].content, textPaint, textWidth,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true)
            // Moves up by the layout's own height, since a wrapped sentence may take several
            // lines.
            bottom -= layout.height
            canvas.save()
            canvas.translate(left, bottom)
            layout.draw(canvas)
            canvas.restore()
            bottom -= lineGap
            line--
        }
    }

    companion object {
        const val RISE = 500
        const val MAX_LINES = 4
    }
}
