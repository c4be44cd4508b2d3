/*
 * Turns a media file into a single Bitmap frame, used as an RxJava map step. Returns null when the
 * file does not exist.
 */
package com.aldenor.android.bach.user.profile.adapter

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import io.reactivex.functions.Function
import java.io.File

internal object ThumbnailExtractor : Function<File, Bitmap?>{
    private fun extractFrame(file: File): Bitmap? {
        if (file.exists()) {
            // The retriever is released after use.
            val mMMR = MediaMetadataRetriever()
            try {
                mMMR.setDataSource(file.absolutePath)
                // frameAtTime with no time given returns a representative frame, or null if none
                // can be decoded.
                return mMMR.frameAtTime
            } finally {
                mMMR.release()
            }
        } else return null
    }
    override fun apply(file: File) = extractFrame(file)
}
