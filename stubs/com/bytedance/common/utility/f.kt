// Stand-in for the vendor's minified logger `f` (com.bytedance.common.utility, not served): writes to android.util.Log; b() whether debug logging is on.
package com.bytedance.common.utility

import android.util.Log

object f {
    /** Whether debug logging is on. */
    @JvmStatic fun b(): Boolean = Log.isLoggable("Drift", Log.DEBUG)
    @JvmStatic @JvmOverloads fun a(tag: String?, msg: String? = null, t: Throwable? = null) { Log.v(tag, msg ?: "", t) }
    @JvmStatic @JvmOverloads fun b(tag: String?, msg: String? = null, t: Throwable? = null) { Log.d(tag, msg ?: "", t) }
    @JvmStatic @JvmOverloads fun c(tag: String?, msg: String? = null, t: Throwable? = null) { Log.i(tag, msg ?: "", t) }
    @JvmStatic @JvmOverloads fun d(tag: String?, msg: String? = null, t: Throwable? = null) { Log.w(tag, msg ?: "", t) }
    @JvmStatic @JvmOverloads fun e(tag: String?, msg: String? = null, t: Throwable? = null) { Log.e(tag, msg ?: "", t) }
}
