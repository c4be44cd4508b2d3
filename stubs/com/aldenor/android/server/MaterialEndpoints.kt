// Replacement API server (outside code): app materials (preloaded resources) by scene.
package com.aldenor.android.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object MaterialEndpoints {
    val routes: Map<String, Handler> = mapOf("GET /anote/v1/material" to ::materials)

    /** The materials of the requested scene; each payload goes out as a JSON string. */
    private fun materials(request: ApiRequest, store: Store): JsonObject {
        val scene = request.require("scene")
        val resources = JsonArray()
        store.rows("materials").filter { it.str("scene") == scene }.forEach { row ->
            resources.add(JsonObject().apply {
                addProperty("id", row.str("id"))
                addProperty("type", row.str("type"))
                addProperty("group_key", row.str("group_key"))
                addProperty("payload", row.get("payload")?.toString() ?: "")
            })
        }
        return JsonObject().apply { add("resources", resources) }
    }
}
