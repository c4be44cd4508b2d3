// Stand-in for the vendor's startup ProcessFilter (com.startup.process, not served): skips the app's start in isolated processes only.
package com.startup.process

import android.content.Context
import android.os.Process

object ProcessFilter {
    @JvmStatic fun shouldSkipInit(context: Context): Boolean = Process.isIsolated()
}
