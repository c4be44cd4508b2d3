package com.bytedance.article.common.a.h

import com.bytedance.article.common.monitor.ensure.ensureNotReachHere

/**
 * The ensure entry point: reports a caught exception that should never happen.
 */
object b {
    @JvmStatic
    fun a(t: Throwable) = t.ensureNotReachHere()
}
