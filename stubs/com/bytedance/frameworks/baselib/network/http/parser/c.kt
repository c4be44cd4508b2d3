// Stand-in for the vendor network library's stream helper (com.bytedance.frameworks.baselib.network, not
// served; minified http.parser.c): a(closeable) closes it, ignoring null and errors.
package com.bytedance.frameworks.baselib.network.http.parser

import java.io.Closeable

object c {
    @JvmStatic fun a(closeable: Closeable?) {
        try { closeable?.close() } catch (e: Exception) { }
    }
}
