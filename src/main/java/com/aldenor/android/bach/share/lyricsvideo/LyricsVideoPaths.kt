/*
 * Builds file paths in the lyrics_video cache subdirectory from resource entry names: a background
 * clip is stored under its entry name, with its cover as IMG_<entry>.webp beside it.
 */
package com.aldenor.android.bach.share.lyricsvideo

import android.content.Context
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.utils2.StorageUtils
import java.io.File

object LyricsVideoPaths {
    val bgResIds = arrayOf(R.raw.lyrics_poster_bg_1, R.raw.lyrics_poster_bg_2)

    /**
     * The trailing separator lets callers append a file name directly.
     */
    fun getDirPath(context: Context) = "${getRootDir(context).absolutePath}${File.separator}"

    fun getBgFilePath(context: Context, resId: Int) =
        "${getRootDir(context).absolutePath}${File.separator}${context.resources.getResourceEntryName(resId)}"

    fun getCoverImagePath(context: Context, resId: Int) =
        "${getRootDir(context).absolutePath}${File.separator}IMG_${context.resources.getResourceEntryName(resId)}.webp"

    private fun getRootDir(context: Context) = StorageUtils.getCacheSubDirectory(context, "lyrics_video")
}
