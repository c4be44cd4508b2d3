/*
 * Holds one process-wide GL error listener. checkGlError reads the current GL error flag, logs a
 * non-zero code with the operation name, and passes it through dispatchError to that listener.
 */
package com.aldenor.android.bach.videoeditor.gl.notify

import android.opengl.GLES20
import com.bytedance.common.utility.DebugLogger

object GLNotificationCenter {
    private var listener: GLErrorListener? = null

    fun setListener(newListener: GLErrorListener?){
        listener = newListener
    }

    @JvmStatic
    fun dispatchError(errorCode: Int, msg: String) {
        // Without a listener the error is dropped here; checkGlError has already logged it.
        listener?.onError(errorCode, msg)
    }

    // Logs and forwards any pending GL error raised by the given operation
    @JvmStatic
    fun checkGlError(operation: String) {
        val error: Int
        error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            val msg = "$operation, glError :  $error"
            DebugLogger.e("GLNotificationCenter", msg)
            dispatchError(error, msg)
        }
    }
}
