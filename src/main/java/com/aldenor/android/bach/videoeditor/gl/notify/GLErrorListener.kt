/*
 * A single callback carrying a numeric error code and its message.
 */
package com.aldenor.android.bach.videoeditor.gl.notify

/**
 * What GLNotificationCenter reports a GL error to.
 */
interface GLErrorListener {
    fun onError(code: Int, msg: String)
}
