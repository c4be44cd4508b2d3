// Stand-in for the vendor network library's executors (com.bytedance.frameworks.baselib.network, not
// served; minified http.b, which shares its name with the package http.b): c() a shared background executor.
package com.bytedance.frameworks.baselib.network.http.b

import java.util.concurrent.Executor
import java.util.concurrent.Executors

private val executor: Executor = Executors.newCachedThreadPool()

fun c(): Executor = executor
