/*
 * Forwards to ExceptionReporter.report with an empty message; JvmStatic lets Java call b.a
 * directly.
 */
package com.bytedance.article.common.a.h

import com.bytedance.article.common.monitor.report.ExceptionReporter

/**
 * Reports a caught exception the code goes on from.
 */
object b {
    @JvmStatic
    fun a(e: Throwable) = ExceptionReporter.report(e)
}
