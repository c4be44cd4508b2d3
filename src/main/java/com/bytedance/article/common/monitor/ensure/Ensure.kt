package com.bytedance.article.common.monitor.ensure

import android.util.Log

/**
 * Reports a throwable from a path that should never be reached.
 */
fun Throwable.ensureNotReachHere() {
    Log.e("Ensure", "ensureNotReachHere", this)
}
