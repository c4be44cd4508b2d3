/*
 * Builds a download file name from a video id, adding ".mp4" only when asked.
 */
package com.aldenor.android.bach.device

object VideoFileNamer {
    private val TAG = "TTVideoEngine"

    fun buildFileName(vid: String, withExtension: Boolean): String =
            with(StringBuilder()) {
                append(vid)
                if (withExtension) append(".mp4")
                toString()
            }
}
