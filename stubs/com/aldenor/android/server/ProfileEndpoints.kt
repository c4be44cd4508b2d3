// Replacement API server (outside code): the homepage's vibes: a user's activities page by page (max_cursor
// is where the next page starts) with their author, my activities, and deleting one of mine.
package com.aldenor.android.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object ProfileEndpoints {
    private const val PAGE = 10

    val routes: Map<String, Handler> = mapOf(
        "GET /anote/v1/me/activity" to { r, s -> activityPage(MyMusicEndpoints.me(r, s), r.param("max_cursor")) },
        "DELETE /anote/v1/me/activity" to ::deleteActivity
    )

    private fun activities(user: JsonObject): JsonArray = user.getAsJsonArray("activities") ?: JsonArray()

    /** The activities from the cursor on, each with its author. */
    fun activityPage(user: JsonObject, cursor: String?) = JsonObject().apply {
        val all = activities(user).map { it.asJsonObject }
        val start = cursor?.toIntOrNull() ?: 0
        val author = JsonObject().apply {
            for (key in listOf("id", "nickname", "unique_name")) addProperty(key, user.str(key))
            user.get("url_avatar")?.let { add("url_avatar", it.deepCopy()) }
        }
        add("activities", JsonArray().apply { all.drop(start).take(PAGE).forEach { add(it.deepCopy().apply { add("user", author) }) } })
        addProperty("max_cursor", if (start + PAGE < all.size) (start + PAGE).toString() else "")
    }

    private fun deleteActivity(request: ApiRequest, store: Store): JsonObject {
        val id = request.require("activity_id")
        val activities = activities(MyMusicEndpoints.me(request, store))
        val row = activities.firstOrNull { it.asJsonObject.str("id") == id } ?: throw ApiError(404, "no such activity $id")
        activities.remove(row)
        return JsonObject()
    }
}
