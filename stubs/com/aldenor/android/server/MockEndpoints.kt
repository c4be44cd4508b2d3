// Replacement API server (outside code): the mock server the debug menu uses. Each mock (table
// `mock_apis`) belongs to a mock key and answers one method and path with its stored data; the
// list names a key's mocks, and `/mock/<key><path>` (where the app's DebugInterceptor sends the
// enabled paths) answers the key's mock for that method and path.
package com.aldenor.android.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object MockEndpoints {
    private const val PREFIX = "/mock/"

    val routes: Map<String, Handler> = mapOf(
        "GET /mock/api/list" to ::list
    )

    /** The mocks of the key the request names (none without a key). */
    private fun list(request: ApiRequest, store: Store) = JsonObject().apply {
        val key = request.param("key").orEmpty()
        add("apis", JsonArray().apply {
            store.rows("mock_apis").filter { it.str("key") == key }.forEach { mock ->
                add(JsonObject().apply {
                    addProperty("name", mock.str("name"))
                    addProperty("api_path", mock.str("path"))
                    addProperty("api_method", mock.str("method"))
                })
            }
        })
    }

    /** For `/mock/<key><path>`: the handler answering with the key's mock of that method and path. */
    fun handler(request: ApiRequest): Handler? {
        if (!request.path.startsWith(PREFIX)) return null
        val key = request.path.removePrefix(PREFIX).substringBefore('/')
        val path = request.path.removePrefix(PREFIX + key)
        return { _, store ->
            val mock = store.rows("mock_apis").firstOrNull { it.str("key") == key && it.str("method") == request.method && it.str("path") == path }
                ?: throw ApiError(404, "no mock of ${request.method} $path under $key", 404)
            mock.getAsJsonObject("data").deepCopy()
        }
    }
}
