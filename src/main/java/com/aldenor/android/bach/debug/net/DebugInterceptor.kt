/*
 * Reads the saved mock key and mock path list on every request. When the key is set and the path
 * is listed, the request is rebuilt with the same method, the same c() value and the same body,
 * pointing at the mock path on the same host. All other requests go through unchanged.
 */
package com.aldenor.android.bach.debug.net

import android.net.Uri
import com.aldenor.android.bach.debug.DebugConfig
import com.bytedance.retrofit2.a.Request
import com.bytedance.retrofit2.v

/**
 * With a mock key saved (mock server screen), requests whose path is in the saved mock list go to
 * the mock server under that key, `<host>/mock/<key><path>`; everything else passes through.
 */
class DebugInterceptor : com.bytedance.retrofit2.b.a {
    override fun a(chain: com.bytedance.retrofit2.b.a.a_2): v<*> {
        val request = chain.a()
        val key = DebugConfig.getMockApiKey()
        val uri = Uri.parse(request.url)
        // An empty key turns mocking off whatever the saved list holds.
        if (key.isEmpty() || uri.path !in DebugConfig.getMockApis()) {
            return chain.a(request)
        }
        // Only the path changes, while scheme, host and query are kept; a path of /v1/feed under
        // key abc becomes mock/abc/v1/feed.
        val mocked = uri.buildUpon().path("mock/$key${uri.path}").build().toString()
        return chain.a(Request(request.method, mocked, request.c(), request.body))
    }
}
