/*
 * Turns picked gallery items into a JSON array of Base64 JPEG strings with path, size and byte
 * count. Each file is decoded twice with one reused Options object: once for bounds to choose a
 * sample size, then for pixels. One output stream is reused and reset between images.
 */
package com.aldenor.android.bach.react

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.aldenor.android.gallery.entity.GalleryItem
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.concurrent.Callable

internal class ImageEncoder(private val images: List<GalleryItem>) : Callable<JSONArray> {
    override fun call(): JSONArray {
        return encodeImages()
    }

    /**
     * 图片转为base64，包含图片路径、宽、高、datasize
     */
    private fun encodeImages(): JSONArray {
        val option = BitmapFactory.Options()
        val output = ByteArrayOutputStream()
        val results = JSONArray()

        images.forEach {
            var bitmap: Bitmap
            val path = it.uri.path

            option.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, option)

            // 按 1024 像素宽度缩放采样
            option.inSampleSize = (option.outWidth / 1024) + 1
            option.inJustDecodeBounds = false
            option.inMutable = true
            option.inPreferredConfig = Bitmap.Config.RGB_565

            bitmap = BitmapFactory.decodeFile(path, option)

            // Files that fail to decode are skipped, so the array can hold fewer entries than
            // images.
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)

                val result = Base64.encode(output.toByteArray(), Base64.DEFAULT)

                val obj = JSONObject()

                obj.put("data", String(result))
                obj.put("path", it.uri.toString())
                // After a full decode these hold the sampled bitmap's size, not the file's
                // original size.
                obj.put("width", option.outWidth)
                obj.put("height", option.outHeight)
                // Size of the JPEG bytes before Base64 encoding.
                obj.put("fileSize", output.size())

                results.put(obj)

                bitmap.recycle()
                // Reset so the next image's bytes don't append to this one.
                output.reset()
            }
        }

        return results
    }
}
