package com.aldenor.android.bach.common.utils2

import android.content.Context
import android.os.Environment
import com.aldenor.android.bach.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StorageUtils {

    companion object {
        /**
         * Get the root directory to save pictures.
         */
        fun getPicturesDirectory(context: Context): File {
            // The folder name is the app name with spaces turned into underscores, so changing the
            // app_name string moves where new pictures go.
            return File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    .absolutePath + "/" + context.getString(R.string.app_name).replace(" ", "_"))
                    .apply {
                        // mkdirs can fail without throwing, so the returned directory is not
                        // guaranteed to exist.
                        if (!exists()) {
                            mkdirs()
                        }
                    }
        }

        /**
         * Get the root directory to save videos.
         */
        fun getMoviesDirectory(context: Context): File {
            return File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                    .absolutePath + "/" + context.getString(R.string.app_name).replace(" ", "_"))
                    .apply {
                        if (!exists()) {
                            mkdirs()
                        }
                    }
        }

        /**
         * The timestamp only goes down to seconds, so two calls in the same second give the same
         * name. Locale.US keeps the digits ASCII whatever the device locale is.
         */
        fun generatePhotoFileName() = "IMG_${SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(Date())}.jpg"

        fun generateVideoFileName() = "VID_${SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(Date())}.mp4"

        /** A lyrics card's PNG: to the millisecond, so two cards saved in one second keep apart. */
        fun newPosterFileName() = "POSTER_${SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US).format(Date())}.png"

        /**
         * Get a directory in [Context.getCacheDir] for caching files.
         * It will be created if it doesn't exist.
         */
        fun getCacheSubDirectory(context: Context, dirName: String): File {
            // dirName may hold slashes, and mkdirs then creates every nested level.
            return File(context.cacheDir.absolutePath + "/$dirName").apply {
                if (!exists()) {
                    mkdirs()
                }
            }
        }

        /**
         * Get the absolute file path for a new photo file in the pictures directory.
         */
        fun getPhotoFilePath(context: Context): String = getPicturesDirectory(context).absolutePath + "/" + generatePhotoFileName()

    }
}
