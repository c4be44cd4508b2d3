// Replacement API server (outside code): the account endpoints, me (user and stats) and sign_up.
package com.aldenor.android.server

import com.google.gson.JsonObject

object AccountEndpoints {
    /** The status the app answers by signing up (BaseResponse.USER_UNLOGIN). */
    const val USER_UNLOGIN = 100001

    val routes: Map<String, Handler> = mapOf(
        "GET /anote/v1/me" to ::me,
        "POST /anote/v1/sign_up" to ::signUp
    )

    /** The user whose id is the id parameter (an account's user_id is its user's id). */
    fun user(store: Store, id: String?): JsonObject? =
        store.rows("users").firstOrNull { id != null && it.str("id") == id }

    /** The signed-up user of the request's session; no or an ended session answers HTTP 401. */
    fun sessionUser(request: ApiRequest, store: Store): JsonObject {
        val uid = PassportEndpoints.sessionUid(request, store) ?: throw ApiError(401, "not logged in", 401)
        return user(store, uid) ?: throw ApiError(USER_UNLOGIN, "user not signed up")
    }

    private fun me(request: ApiRequest, store: Store): JsonObject {
        if (PassportEndpoints.hasSessionCookie(request) && PassportEndpoints.sessionUid(request, store) == null)
            throw ApiError(401, "the session has ended", 401)
        val user = user(store, request.param("id")) ?: throw ApiError(USER_UNLOGIN, "user not signed up")
        val info = user.deepCopy().apply { remove("collection"); remove("recently_played") }
        val stats = stats(user)
        info.add("stats", stats)
        return JsonObject().apply { add("user", info); add("user_stats", stats) }
    }

    /** Counts the user's collections and recently played tracks. */
    private fun stats(user: JsonObject) = JsonObject().apply {
        val collection = user.getAsJsonObject("collection") ?: JsonObject()
        for (kind in listOf("track", "album", "artist", "playlist")) {
            addProperty("count_${kind}_collection", collection.getAsJsonArray(kind)?.size() ?: 0)
        }
        addProperty("count_recently_played", user.getAsJsonArray("recently_played")?.size() ?: 0)
    }

    /** Registers the account's uid as a new user of that id, or answers the user it already names. */
    private fun signUp(request: ApiRequest, store: Store): JsonObject {
        val uid = request.require("uid")
        val user = user(store, uid) ?: JsonObject().also { created ->
            created.addProperty("id", uid)
            created.addProperty("nickname", "user$uid")
            created.addProperty("unique_name", "user$uid")
            store.table("users").add(created)
        }
        return JsonObject().apply { addProperty("created_user_id", user.str("id").toLong()) }
    }
}
