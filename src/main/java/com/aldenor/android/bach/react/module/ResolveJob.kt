/*
 * Turns picked gallery items into a React array, one map per image that decodes. For each file it
 * reads the bounds, decodes a downscaled RGB_565 bitmap and re-encodes it as JPEG at quality 90.
 * It then stores the Base64 text with the URI, size and byte count. One Options object and one
 * output stream are shared by every pass of the loop.
 */
package com.aldenor.android.bach.react.module

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.aldenor.android.gallery.entity.GalleryItem
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import java.io.ByteArrayOutputStream
import java.util.concurrent.Callable

internal class ResolveJob(private val images: List<GalleryItem>) : Callable<WritableArray> {

    override fun call(): WritableArray {
        val options = BitmapFactory.Options()
        val stream = ByteArrayOutputStream()
        val array = Arguments.createArray()
        for (image in images) {
            val filePath = image.uri.path

            // Get the dimensions of the bitmap
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(filePath, options)
            val photoWidth = options.outWidth

            // Determine how much to scale down the image
            val inSampleSize = photoWidth / 1024 + 1
            options.inSampleSize = inSampleSize
            options.inJustDecodeBounds = false
            options.inMutable = true
            options.inPreferredConfig = Bitmap.Config.RGB_565

            // Files that fail to decode return null and are skipped, so the array can be shorter
            // than the input.
            val bmp = BitmapFactory.decodeFile(filePath, options)
            // 图像资源
            if (bmp != null) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                val encodeByte = Base64.encode(stream.toByteArray(), Base64.DEFAULT)
                val photoResult = Arguments.createMap().apply {
                    putString("data", String(encodeByte))
                    putString("path", image.uri.toString())
                    // After the full decode, outWidth and outHeight hold the scaled size, not the
                    // original one.
                    putInt("width", options.outWidth)
                    putInt("height", options.outHeight)
                    // The byte count of the re-encoded JPEG, not the size of the source file.
                    putInt("fileSize", stream.size())
                }
                array.pushMap(photoResult)
                bmp.recycle()
                // The stream is emptied so the next image's bytes don't append to this one.
                stream.reset()
            }
        }
        return array
    }
}
