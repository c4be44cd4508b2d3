/*
 * Builds a blurred, quarter-size copy of a bitmap and puts it in an ImageView. The calls chain:
 * with(context), then load and optionally radius, then into. Nothing is computed before into. The
 * work happens on the caller's thread. blur does the work and is also usable on its own.
 */
package com.aldenor.android.bach.common.image

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView

/**
 * Shows a blurred copy of a bitmap in an ImageView: the bitmap is scaled down and box-blurred
 * (three passes, close to a gaussian); the ImageView stretches it back.
 */
class BlurImageLoader private constructor(private val context: Context) {
    private var source: Bitmap? = null
    private var radius = 8

    fun load(bitmap: Bitmap): BlurImageLoader {
        source = bitmap
        return this
    }

    fun radius(radius: Int): BlurImageLoader {
        this.radius = radius
        return this
    }

    fun into(view: ImageView) {
        val bitmap = source ?: return
        // A recycled bitmap can no longer be read, so into leaves the view as it is. It does the
        // same when load was never called.
        if (bitmap.isRecycled) return
        view.setImageBitmap(blur(bitmap, radius))
    }

    companion object {
        fun with(context: Context) = BlurImageLoader(context)

        fun blur(source: Bitmap, radius: Int): Bitmap {
            // The blur runs on a bitmap a quarter of the size in each direction. For example,
            // 400x300 becomes 100x75. Math.max keeps tiny sources at least 1x1, so 2x3 becomes
            // 1x1.
            val w = Math.max(1, source.width / 4)
            val h = Math.max(1, source.height / 4)
            // The scaled bitmap is copied into a mutable ARGB_8888 bitmap so that setPixels can
            // write the result back. The returned bitmap is new; the source is never changed.
            val small = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true)
            val pixels = IntArray(w * h)
            small.getPixels(pixels, 0, w, 0, 0, w, h)
            // The radius is scaled down with the bitmap and never drops below 1. The default of 8
            // becomes 2, and any radius from 0 to 7 becomes 1.
            val r = Math.max(1, radius / 4)
            // Three rounds of a horizontal pass followed by a vertical pass. Each pass reads the
            // output of the one before it.
            repeat(3) {
                boxBlur(pixels, w, h, r, true)
                boxBlur(pixels, w, h, r, false)
            }
            small.setPixels(pixels, 0, w, 0, 0, w, h)
            return small
        }

        private fun boxBlur(pixels: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
            val lines = if (horizontal) h else w
            val length = if (horizontal) w else h
            val line = IntArray(length)
            for (l in 0 until lines) {
                // Each row or column is copied out before it is averaged. Without the copy, later
                // pixels would average values this pass has already blurred.
                for (i in 0 until length) line[i] = pixels[if (horizontal) l * w + i else i * w + l]
                for (i in 0 until length) {
                    var a = 0; var red = 0; var g = 0; var b = 0; var n = 0
                    // The window is clipped at the edges, and n counts only the pixels inside it.
                    // With r = 2, pixel 0 averages pixels 0 to 2 (n = 3), while an inner pixel
                    // averages 5.
                    for (k in Math.max(0, i - r)..Math.min(length - 1, i + r)) {
                        val p = line[k]
                        // Alpha is taken with ushr so that the sign bit of an opaque pixel does
                        // not make the sum negative. Each channel is summed and averaged on its
                        // own.
                        a += p ushr 24; red += (p shr 16) and 0xff; g += (p shr 8) and 0xff; b += p and 0xff; n++
                    }
                    pixels[if (horizontal) l * w + i else i * w + l] =
                        ((a / n) shl 24) or ((red / n) shl 16) or ((g / n) shl 8) or (b / n)
                }
            }
        }
    }
}
