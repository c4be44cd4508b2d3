package com.bytedance.article.common.monitor.ext

import com.bytedance.article.common.monitor.report.ExceptionReporter

/**
 * Reports a caught exception the code goes on from.
 */
fun Throwable.monitor() = ExceptionReporter.report(this)
