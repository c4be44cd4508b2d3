package com.bytedance.article.common.monitor.ensure

import com.bytedance.article.common.monitor.report.ExceptionReporter

/**
 * Marks a caught exception as one that should never happen, and reports it.
 */
fun Throwable.ensureNotReachHere() = ExceptionReporter.report(this, "ensureNotReachHere")
