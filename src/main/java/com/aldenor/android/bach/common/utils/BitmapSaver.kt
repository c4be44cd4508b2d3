/*
 * Writes a Bitmap to a file, creating any missing parent directories; the convenience overloads
 * take a path or a File and fix the output to JPEG at quality 100.
 */
package com.aldenor.android.bach.common.utils

import android.graphics.Bitmap
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

class BitmapSaver {
    companion object {
        fun saveBitmap(bitmap: Bitmap, filePath: String) {
            saveBitmap(bitmap, File(filePath))
        }

        fun saveBitmap(bitmap: Bitmap, file: File) {
            writeBitmap(bitmap, file, Bitmap.CompressFormat.JPEG, 100)
        }

        fun writeBitmap(
            bitmap: Bitmap,
            file: File,
            format: Bitmap.CompressFormat,
            quality: Int
        ) {
            // Declared outside the try so the finally block can close it whether or not compress
            // succeeded.
            var bufferedOutputStream: BufferedOutputStream? = null
            // Errors are printed, not thrown, and nothing is returned, so callers cannot tell
            // whether the file was written.
            try {
                if (!file.parentFile.exists()) file.parentFile.mkdirs()
                bufferedOutputStream = BufferedOutputStream(FileOutputStream(file))
                bitmap.compress(format, quality, bufferedOutputStream)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (null != bufferedOutputStream) {
                    try {
                        bufferedOutputStream.close()
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
            }
        }
    }
}
