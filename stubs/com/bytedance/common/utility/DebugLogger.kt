// Stand-in for the vendor's logging utility (com.bytedance.common.utility, not served): writes to android.util.Log.
package com.bytedance.common.utility

import android.util.Log

object DebugLogger {
    @JvmStatic fun isDebugEnabled(): Boolean = Log.isLoggable("Drift", Log.DEBUG)

    @JvmStatic @JvmOverloads fun d(tag: String?, msg: String? = null, t: Throwable? = null) { Log.d(tag, msg ?: "", t) }
    @JvmStatic @JvmOverloads fun debug(tag: String?, msg: String? = null, t: Throwable? = null) { Log.d(tag, msg ?: "", t) }
    @JvmStatic @JvmOverloads fun log(tag: String?, msg: String? = null, t: Throwable? = null) { Log.d(tag, msg ?: "", t) }
    @JvmStatic @JvmOverloads fun trace(tag: String?, msg: String? = null) { Log.v(tag, msg ?: "") }
    @JvmStatic @JvmOverloads fun b(tag: String?, msg: String? = null, t: Throwable? = null) { Log.d(tag, msg ?: "", t) }
    @JvmStatic @JvmOverloads fun c(tag: String?, msg: String? = null, t: Throwable? = null) { Log.i(tag, msg ?: "", t) }
    @JvmStatic @JvmOverloads fun i(tag: String?, msg: String? = null) { Log.i(tag, msg ?: "") }
    @JvmStatic @JvmOverloads fun info(tag: String?, msg: String? = null) { Log.i(tag, msg ?: "") }
    @JvmStatic @JvmOverloads fun warn(tag: String?, msg: String? = null) { Log.w(tag, msg ?: "") }
    @JvmStatic @JvmOverloads fun e(tag: String?, msg: String? = null, t: Throwable? = null) { Log.e(tag, msg ?: "", t) }
    @JvmStatic @JvmOverloads fun error(tag: String?, msg: String? = null, t: Throwable? = null) { Log.e(tag, msg ?: "", t) }
    @JvmStatic fun logError(tag: String?, msg: String?, t: Throwable?) { Log.e(tag, msg ?: "", t) }
}
