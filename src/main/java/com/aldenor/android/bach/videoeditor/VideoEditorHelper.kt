/*
 * Gates the video editor on the running API level; isEnabled adds no condition of its own to
 * isSupported, so both always answer alike.
 */
package com.aldenor.android.bach.videoeditor

import android.os.Build

/**
 * Whether this device can make lyric videos: the editor muxes its output with MediaMuxer, which
 * needs Android 4.3.
 */
object VideoEditorHelper {
    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2

    fun isEnabled(): Boolean = isSupported()
}
