// Replacement API server (outside code): the setting endpoints, the user's privacy settings and feedback.
package com.aldenor.android.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object SettingEndpoints {
    /** The privacy flags a user's settings hold; requests send 1 for shown and 2 for hidden. */
    private val FLAGS = listOf("show_personal_info", "show_collected_playlists", "show_created_playlists", "show_created_vibes")

    val routes: Map<String, Handler> = mapOf(
        "GET /anote/v1/me/setting" to ::loadSetting,
        "POST /anote/v1/me/setting" to ::updateSetting,
        "POST /anote/v1/feedback" to ::feedback
    )

    private fun me(request: ApiRequest, store: Store): JsonObject = AccountEndpoints.sessionUser(request, store)

    /** The user's stored settings; a flag never set counts as hidden. */
    private fun settings(user: JsonObject): JsonObject =
        user.getAsJsonObject("settings") ?: JsonObject().also { s -> FLAGS.forEach { s.addProperty(it, false) }; user.add("settings", s) }

    private fun loadSetting(request: ApiRequest, store: Store): JsonObject {
        val user = me(request, store)
        val profile = JsonObject().apply {
            addProperty("user_id", user.str("id"))
            add("settings", settings(user).deepCopy())
        }
        return JsonObject().apply { add("user_profile_settings", profile) }
    }

    /** Sets each flag the request names: 1 shows, 2 hides; other values are refused. */
    private fun updateSetting(request: ApiRequest, store: Store): JsonObject {
        val user = me(request, store)
        val changes = FLAGS.mapNotNull { flag -> request.param(flag)?.let { flag to it } }
        changes.forEach { (flag, value) ->
            if (value != "1" && value != "2") throw ApiError(400, "$flag must be 1 or 2", 400)
        }
        val settings = settings(user)
        changes.forEach { (flag, value) -> settings.addProperty(flag, value == "1") }
        return JsonObject().apply { addProperty("user_id", user.str("id")) }
    }

    /** Keeps the feedback (type, content, contact, base64 pictures) and answers its new id. */
    private fun feedback(request: ApiRequest, store: Store): JsonObject {
        val table = store.table("feedback")
        val id = (table.size() + 1).toString()
        table.add(JsonObject().apply {
            addProperty("id", id)
            addProperty("user_id", PassportEndpoints.sessionUid(request, store)?.let { AccountEndpoints.user(store, it) }?.str("id") ?: "")
            addProperty("type", request.require("type"))
            addProperty("content", request.require("content"))
            addProperty("contact", request.param("contact") ?: "")
            add("pictures", JsonArray().also { a -> request.params["pictures"].orEmpty().forEach { a.add(it) } })
        })
        return JsonObject().apply { addProperty("created_feedback_id", id) }
    }
}
