// Stand-in for the vendor's APM TraceMachine (com.bytedance.apm.agent.tracing, not served): times nested method traces, written to logcat.
package com.bytedance.apm.agent.tracing

import android.util.Log
import java.util.ArrayDeque

object TraceMachine {
    private val traces = ArrayDeque<Pair<String, Long>>()

    @JvmStatic fun enterMethod(category: String, cls: String, method: String, scene: String) {
        traces.push("$category $cls#$method $scene" to System.currentTimeMillis())
    }

    @JvmStatic fun exitMethod() {
        traces.pollFirst()?.let { Log.v("Apm", "${it.first} ${System.currentTimeMillis() - it.second} ms") }
    }
}
