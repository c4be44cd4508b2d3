/*
 * Draws the current lyric sentence as a white text block at fixed offsets, revealing its lines
 * with a moving white-to-transparent gradient. drawLyrics finds the sentence at currentPosition.
 * It draws a partial reveal during the first half of the sentence's progress, or during the first
 * two seconds when progress lies outside 0..1, and the full text otherwise. drawProgressLine maps
 * progress onto the wrapped lines by character share, draws finished lines plainly and the current
 * line through the shifted gradient. Sizes come from dp values and the screen size, multiplied by
 * scale.
 */
package com.aldenor.android.bach.videoeditor.lyricfilter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Shader
import android.support.v4.content.res.ResourcesCompat
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.aldenor.android.bach.R
import com.aldenor.android.bach.playing.lyrics.Sentence
import com.aldenor.android.common.AppContextHolder

class GradientLyricsView(context: Context, lyrics: List<Sentence>, scaleRatio: Float, type: Int)
  : BaseLyricFilter(context.resources, lyrics, scaleRatio, type) {

  private val textPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
  private val matrix = Matrix()
  /**
   * Left margin; lineWidth removes it from both sides of the scaled screen width.
   */
  private val xOffset = (AppContextHolder.dp2px(40f) * scale).toInt()
  /**
   * Scaled screen height less 230dp, handed to offsetY once a bitmap is set.
   */
  private val yOffset = ((context.resources.displayMetrics.heightPixels - AppContextHolder.dp2px(230f)) * scale).toInt()
  private val baseY = (AppContextHolder.dp2px(200f) * scale).toInt()
  private val lineWidth = (context.resources.displayMetrics.widthPixels * scale - 2 * xOffset).toInt()
  /**
   * The band is a sixth of the line: a 600px line gives 100px fading from white to faint white to
   * transparent. CLAMP keeps text left of the band white and text right of it transparent.
   */
  private val gradientWidth = lineWidth / 6.0f
  private val gradient = LinearGradient(0f, 0f, gradientWidth, 0f,
      intArrayOf(Color.WHITE, Color.WHITE and 0x20FFFFFF, 0),
      null, Shader.TileMode.CLAMP)

  companion object {
    // Milliseconds of reveal used when the sentence's progress falls outside 0..1.
    const val MILLS = 2000
  }

  init {
    textPaint.color = Color.WHITE
    textPaint.textSize = AppContextHolder.dp2px(22f) * scale
    textPaint.typeface = ResourcesCompat.getFont(context, R.font.futura_lt_medium)
  }

  /**
   * Clears the shader first, since drawProgressLine leaves the gradient on the shared paint.
   */
  private fun drawFullLine(canvas: Canvas, text: String) {
    textPaint.shader = null
    val staticLayout = StaticLayout(
        text, textPaint, textWidth,
        Layout.Alignment.ALIGN_LEFT, 1.0f, 0.0f, true)
    canvas.save()
    canvas.translate(xOffset.toFloat(), baseY.toFloat())
    staticLayout?.draw(canvas)
    canvas.restore()
  }

  /**
   * progress runs 0..1 over the whole sentence text.
   */
  private fun drawProgressLine(canvas: Canvas, progress: Float, text: String) {
    val staticLayout = StaticLayout(
        text, textPaint, textWidth,
        Layout.Alignment.ALIGN_LEFT, 1.0f, 0.0f, true)
    val length = text.length
    val lineSegment = arrayOfNulls<Float>(staticLayout.lineCount)
    // Each entry is the character fraction up to that line's end; 20 characters wrapped after 12
    // give 0.6 and 1.0.
    for (lineNo in 0..(staticLayout.lineCount - 1)) {
      lineSegment[lineNo] = staticLayout.getLineEnd(lineNo).toFloat() / length.toFloat()
    }
    // The current line is the first whose end fraction reaches progress, and stays the last line
    // otherwise.
    var index = staticLayout.lineCount - 1
    for ((idx, pos) in lineSegment.withIndex()) {
      if (progress <= pos!!) {
        index = idx
        break
      }
    }

    // draw lines before the current one
    if (index - 1 >= 0) {
      textPaint.shader = null
      canvas.save()
      canvas.translate(xOffset.toFloat(), baseY.toFloat())
      // Clips to the lines before the current one, so only finished lines are drawn solid.
      canvas.clipRect(0, staticLayout.getLineTop(0), textWidth, staticLayout.getLineBottom(index-1))
      staticLayout.draw(canvas)
      canvas.restore()
    }

    // draw gradient
    val previousPosition = if (index - 1 >= 0) lineSegment[index - 1]!! else 0.0f
    // Rescales progress within the current line: progress 0.8 with segments 0.6 and 1.0 gives 0.5,
    // so pos is half the text width.
    val linePosition = (progress - previousPosition) / (lineSegment[index]!! - previousPosition)
    val pos = (textWidth * linePosition).toInt()
    // Shifts the band so pos falls a third of the way into it.
    matrix.setTranslate(pos - gradientWidth / 3.0f, 0f)
    gradient.setLocalMatrix(matrix)
    textPaint.shader = gradient
    canvas.save()
    canvas.translate(xOffset.toFloat(), baseY.toFloat())
    // Clips to the current line alone, the only line that gets the gradient shader.
    canvas.clipRect(0, staticLayout.getLineTop(index), textWidth, staticLayout.getLineBottom(index))
    staticLayout.draw(canvas)
    canvas.restore()
  }

  override fun drawLyrics(canvas: Canvas?) {
    canvas ?: return
    val now = currentPosition
    val result = findSentenceWithIndex(now)
    var sentence: Sentence? = null
    var index = 0
    // The result is read as a sentence followed by an index; if it does not hold a Sentence first,
    // nothing is drawn.
    if (result != null && result.size >= 2) {
      if (result[0] is Sentence) {
        sentence = result[0] as Sentence
      }
      if (result[1] is Int) {
        index = result[1] as Int
      }
    }
    if (sentence == null) return
    val text = sentence.content
    val progress = getProgress(now, sentence)
    // Outside 0..1, elapsed time drives the reveal: 500 ms after startTime gives 0.25 over MILLS;
    // after 2000 ms the full text shows.
    when {
      progress in 0.0f..1.0f -> {
        when {
          // The reveal spans the first half: progress 0.25 draws as 0.5, and from 0.5 on the full
          // text shows.
          progress <= 0.5f -> drawProgressLine(canvas, progress / 0.5f, text)
          else -> drawFullLine(canvas, text)
        }
      }
      (now - sentence.startTime).toFloat() in 0.0f..MILLS.toFloat() ->
        drawProgressLine(canvas, (now - sentence.startTime) / MILLS.toFloat(), text)
      else -> drawFullLine(canvas, text)
    }
  }

  /**
   * The offsets are set only when a non-null bitmap arrives.
   */
  override fun setSourceBitmap(bitmap: Bitmap?) {
    super.setSourceBitmap(bitmap)
    bitmap ?: return
    offsetX = xOffset
    offsetY = yOffset
  }

  /**
   * Wrap width shared by both StaticLayouts and the clip rectangles.
   */
  override val textWidth: Int
    get() {
      return lineWidth
    }
}
