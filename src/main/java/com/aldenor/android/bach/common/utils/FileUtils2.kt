/*
 * File helpers for sizing, reading, writing, deleting and copying files, plus saving a drawable
 * resource as an image. Most methods catch their own exceptions and report through a boolean, null
 * or empty result; saveDrawableToFile is declared to throw IOException. copyRawResource prepares
 * the parent directory, then hands off to copyStream, which writes the file and closes the input.
 */
package com.aldenor.android.bach.common.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.aldenor.android.common.AppContextHolder
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.PrintWriter
import java.util.Scanner

object FileUtils2 {
    private var TAG = "FileUtil"

    /**
     * Resolved on first access from the application's external cache directory, so the application
     * must be available by then.
     */
    private val LOGO_DIR: File by lazy {
        val context = AppContextHolder.getApplication()
        File(context.externalCacheDir, "logo")
    }

    /**
     * 不在主线程进行
     */
    fun getFileSize(file: File): Long {
        // Sums regular file lengths recursively: a folder with files of 10 and 20 bytes and a
        // subfolder holding 5 bytes gives 35. A missing path gives 0. If listFiles returns null,
        // the loop throws, the catch logs it, and the size summed so far is returned.
        var size: Long = 0
        try {
            if (!file.exists()) {
                return size
            }
            if (file.isFile) {
                return file.length()
            }
            val fileList = file.listFiles()
            for (subFile in fileList) {
                size += getFileSize(subFile)
            }
        } catch (t: Throwable) {
            com.bytedance.article.common.a.h.b.a(t)
            com.bytedance.common.utility.f.d(TAG, "get file size exception", t)
        }

        return size
    }

    fun readFile(filePath: String, hasNewLine: Boolean): String? {
        val file: File = File(filePath)
        // A missing file returns null; a read error returns an empty string instead.
        if (!file.exists()) {
            return null
        }
        val jsonObject = JSONObject()
        return try {
            val scan = Scanner(file)
            val builder = StringBuilder()
            scan.use {
                while (scan.hasNextLine()) {
                    builder.let { it.append(scan.nextLine()) }
                    // With hasNewLine, every line including the last gets a trailing newline, so
                    // lines a and b give "a\nb\n"; without it they are joined as "ab".
                    if (hasNewLine) {
                        builder.let { it.append("\n") }
                    }
                }
            }

            com.bytedance.framwork.core.monitor.e.a("File_Read", 1, jsonObject)
            return builder.toString()
        } catch (e: Exception) {
            // The exception text is added to the same jsonObject before the failure call with
            // status 0.
            jsonObject.put("read_file_exception", e.toString())
            com.bytedance.framwork.core.monitor.e.a("File_Read", 0, jsonObject)
            ""
        }
    }

    fun writeFile(content: String, filePath: String): Boolean {
        return try {
            val file: File = File(filePath)
            if (!file.exists()) {
                if (file.parentFile != null && !file.parentFile.exists()) {
                    file.parentFile?.mkdirs()
                }
                if (!file.createNewFile()) {
                    return false
                }
            }

            // Opening without append truncates an existing file, so content replaces what was
            // there.
            val printWriter =
                PrintWriter(java.io.BufferedOutputStream(java.io.FileOutputStream(file)))
            printWriter.print(content)
            printWriter.close()

            true
        } catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    fun deleteFile(file: File): Boolean {
        var result = false
        try {
            // A missing file returns false; File.delete removes a directory only if it is empty.
            if (!file.exists()) {
                return result
            }
            result = file.delete()
            com.bytedance.common.utility.f.c(TAG, "removeFileFromPath, path:$file, result:$result")
        } catch (t: Throwable) {
            com.bytedance.article.common.a.h.b.a(t)
            com.bytedance.common.utility.f.d(TAG, "removeFileFromPath, path:$file", t)
        }

        return result
    }

    @Throws(IOException::class)
    fun saveDrawableToFile(dir: String, resId: Int, imgName: String): Boolean {
        var fos: FileOutputStream? = null
        try {
            val wallpaperDir = File(dir)
            if (!wallpaperDir.exists()) {
                wallpaperDir.mkdirs()
            }

            val file = File(dir + File.separator + imgName)
            // An existing file with this name is kept as is and counts as success, so the resource
            // is decoded only once per name.
            if (file.exists()) {
                return true
            }

            file.createNewFile()
            val bitmap = BitmapFactory.decodeResource(AppContextHolder.getApplication().resources, resId)
            fos = FileOutputStream(file)
            // Saved as WEBP at quality 100 regardless of the extension in imgName.
            bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos)
            fos.flush()
            fos.close()
            return true
        } catch (ex: Exception) {
            // Other exceptions end in false; only a failure of this close escapes as IOException.
            if (fos != null) fos.close()
        }

        return false
    }

    fun copyRawResource(context: Context, from: Int, toFilePath: String) {
        val inputStream: InputStream = context.resources.openRawResource(from)
        val file = File(toFilePath)
        if (!file.parentFile.exists()) {
            file.parentFile.mkdirs()
        }
        copyStream(toFilePath, inputStream)
    }

    fun copyStream(toFilePath: String, inputStream: InputStream) {
        val file = File(toFilePath)
        var fos: FileOutputStream? = null
        try {
            // An existing target is left untouched and nothing is copied.
            if (!file.exists()) {
                fos = FileOutputStream(file)
                val buf = ByteArray(1024)
                var len: Int
                while (inputStream.read(buf).also { len = it } != -1) {
                    fos.write(buf, 0, len)
                }
                fos.flush()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            fos?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The input stream is closed even when no copy happened, so callers must not reuse it.
            try {
                inputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
