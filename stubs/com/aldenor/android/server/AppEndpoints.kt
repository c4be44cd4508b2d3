// Replacement API server (outside code): the app start's endpoints, launch config and version check.
package com.aldenor.android.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object AppEndpoints {
    val routes: Map<String, Handler> = mapOf(
        "GET /anote/v1/launch" to ::launch,
        "GET /check_version/v6/" to ::checkVersion
    )

    /** Locality from the x-anote-timezone header, AB flags and app switches from the store. */
    private fun launch(request: ApiRequest, store: Store): JsonObject {
        val locality = store.section("regions").getAsJsonObject(request.header("x-anote-timezone") ?: "") ?: JsonObject()
        val ab = store.section("ab")
        val unread = store.rows("notifications").count { !(it.get("read")?.asBoolean ?: false) }
        return JsonObject().apply {
            add("user_profile", JsonObject().apply {
                addProperty("msg_unread", unread)
                add("locality", locality)
                add("permissions", store.section("launch").getAsJsonArray("permissions") ?: JsonArray())
            })
            add("ab_profile", JsonObject().apply {
                addProperty("flight_name", ab.str("flight_name"))
                addProperty("version_name", ab.str("version_name"))
                addProperty("parameters", ab.getAsJsonObject("parameters")?.toString() ?: "")
            })
            add("app_profile", store.section("app"))
        }
    }

    /** The newest release, or no data when the caller's version_code is already as new. */
    private fun checkVersion(request: ApiRequest, store: Store): JsonObject {
        val newest = store.rows("releases").maxByOrNull { it.str("real_version_code").toInt() }
        val current = request.param("version_code")?.toIntOrNull() ?: 0
        return JsonObject().apply {
            addProperty("code", 0)
            addProperty("message", "success")
            add("data", newest?.takeIf { it.str("real_version_code").toInt() > current } ?: JsonObject())
        }
    }
}
