// Stand-in for the vendor's APM agent hooks (com.bytedance.apm.agent.instrumentation, not served): app start, page, fragment and click marks timed and written to logcat.
package com.bytedance.apm.agent.instrumentation

import android.util.Log
import android.view.View

private const val TAG = "Apm"

object AppInstrumentation {
    private var appStart = 0L

    @JvmStatic fun initStart() { appStart = System.currentTimeMillis() }
    @JvmStatic fun initEnd() {}
    @JvmStatic fun attachBaseContextStart() {}
    @JvmStatic fun attachBaseContextEnd() {}
    @JvmStatic fun onCreateStart() {}
    @JvmStatic fun onCreateEnd() { Log.v(TAG, "application start ${System.currentTimeMillis() - appStart} ms") }
}

object ActivityInstrumentation {
    private val starts = HashMap<String, Long>()

    /** Times a lifecycle method between its start (true) and end (false) marks. */
    @JvmStatic fun onTrace(activity: String, method: String, start: Boolean) {
        val key = "$activity#$method"
        if (start) starts[key] = System.currentTimeMillis()
        else starts.remove(key)?.let { Log.v(TAG, "$key ${System.currentTimeMillis() - it} ms") }
    }
}

object PageInstrumentation {
    @JvmStatic fun onAction(page: String, action: String) { Log.v(TAG, "$page $action") }
}

object FragmentInstrumentation {
    @JvmStatic fun onResume(fragment: Any) { Log.v(TAG, "${fragment.javaClass.simpleName} resume") }
    @JvmStatic fun onPause(fragment: Any) { Log.v(TAG, "${fragment.javaClass.simpleName} pause") }
    @JvmStatic fun onHiddenChanged(fragment: Any, hidden: Boolean) { Log.v(TAG, "${fragment.javaClass.simpleName} hidden $hidden") }
    @JvmStatic fun setUserVisibleHint(fragment: Any, visible: Boolean) { Log.v(TAG, "${fragment.javaClass.simpleName} visible $visible") }
}

object ClickInstrumentation {
    @JvmStatic fun onClick(view: View?) { Log.v(TAG, "click ${view?.id}") }
}
