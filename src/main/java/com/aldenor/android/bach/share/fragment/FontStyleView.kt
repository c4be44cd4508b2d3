/*
 * Describes the lyric text layer on the card: callers get its view, feed it lines, size,
 * alignment, typeface and watermark, and limit where it can be dragged. The layout width and the
 * height limit per size are shared helpers that convert dp to pixels.
 */
package com.aldenor.android.bach.share.fragment

import android.graphics.Typeface
import android.view.View
import com.aldenor.android.common.AppContextHolder

/**
 * A lyrics text layer of the card: the view added to the card, its lines, size (0 small, 1 normal,
 * 2 large), alignment (0 left, 1 centre, 2 right), typeface, watermark and the area it may be
 * dragged in.
 */
interface FontStyleView {
    fun getStyledFont(): View

    fun setLyricsContent(content: String)

    fun setFontSize(fontSize: Int)

    fun getCurrentFontSize(): Int

    fun setFontAlign(align: Int)

    fun getCurrentFontAlign(): Int

    fun setFontTypeface(fontTypeface: Typeface)

    fun setWatermark(trackName: String, artistName: String)

    /** Alpha of the text while a panel covers the editor. */
    fun setContentAlpha(alpha: Float)

    /** The screen area (left, top, right, bottom) the layer may be dragged in. */
    fun setLayoutBounds(left: Int, top: Int, right: Int, bottom: Int)

    /** Width the layer is added to the card with. */
    fun getLayoutWidth(): Int = LayoutWidthHelper.computeLayoutWidth(getStyledFont())

    object LayoutWidthHelper {
        /** The screen width less the 40 dp kept free on each side by the left and right alignments. */
        fun computeLayoutWidth(view: View): Int =
            view.resources.displayMetrics.widthPixels - 2 * AppContextHolder.dp2px(40f)
    }

    /** The tallest the lyric lines may be at each size before the style falls back to a smaller one. */
    object LyricsMaxHeight {
        /**
         * The limits grow by 50 dp per size step: 200, 250 and 300 dp.
         */
        fun small(): Int = AppContextHolder.dp2px(200f)

        fun medium(): Int = AppContextHolder.dp2px(250f)

        fun large(): Int = AppContextHolder.dp2px(300f)
    }
}
