/*
 * JvmOverloads gives Java a report(e) overload, which logs with an empty message under the
 * ExceptionReporter tag.
 */
package com.bytedance.article.common.monitor.report

import android.util.Log

/**
 * Reports a caught exception that the app goes on from; here it goes to the log.
 */
object ExceptionReporter {
    @JvmStatic
    @JvmOverloads
    fun report(e: Throwable, message: String = "") {
        Log.e("ExceptionReporter", message, e)
    }
}
