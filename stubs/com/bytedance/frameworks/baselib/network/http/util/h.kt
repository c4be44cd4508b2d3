// Stand-in for the vendor network library's url helper (com.bytedance.frameworks.baselib.network, not
// served; minified http.util.h): a(url, headers) splits a url into "scheme://host[:port]" and "path?query",
// or null when it can't be parsed; it adds no headers.
package com.bytedance.frameworks.baselib.network.http.util

import java.net.URI

object h {
    @JvmStatic
    fun a(url: String, outHeaders: MutableMap<String, String>?): Pair<String, String>? = try {
        val uri = URI(url)
        if (uri.scheme == null || uri.rawAuthority == null) null
        else Pair(uri.scheme + "://" + uri.rawAuthority,
            (uri.rawPath ?: "").ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: ""))
    } catch (e: Exception) {
        null
    }
}
