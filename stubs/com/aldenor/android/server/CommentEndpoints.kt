// Replacement API server (outside code): a track's comments (table comments): the list paged by cursor with
// each thread's replies, one comment's detail, posting a comment or reply, liking and unliking, deleting one's own.
package com.aldenor.android.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object CommentEndpoints {
    val routes: Map<String, Handler> = mapOf(
        "GET /anote/v1/comment/list" to ::list,
        "POST /anote/v1/comment/post" to ::post,
        "POST /anote/v1/comment/like" to ::like,
        "POST /anote/v1/comment/delete" to ::delete
    )

    private fun comment(store: Store, id: String) = store.find("comments", id) ?: throw ApiError(404, "no comment $id")

    private fun diggedBy(row: JsonObject): JsonArray =
        row.getAsJsonArray("digged_by") ?: JsonArray().also { row.add("digged_by", it) }

    /** The thread comments of group_id (newest first) from the offset cursor, count of them; or, with
     *  reply_id, just that comment. */
    private fun list(request: ApiRequest, store: Store): JsonObject {
        val me = PassportEndpoints.sessionUid(request, store)?.let { AccountEndpoints.user(store, it)?.str("id") }.orEmpty()
        val detail = request.param("reply_id").orEmpty()
        if (detail.isNotEmpty()) return JsonObject().apply {
            add("comments", JsonArray().apply { add(commentInfo(store, comment(store, detail), me)) })
        }
        val threads = store.rows("comments").filter { it.str("group_id") == request.require("group_id") && it.str("belong_to").isEmpty() }
            .sortedByDescending { it.get("time_created")?.asLong ?: 0 }
        val from = request.param("cursor")?.toIntOrNull() ?: 0
        val page = threads.drop(from).take(request.param("count")?.toIntOrNull() ?: 20)
        return JsonObject().apply {
            addProperty("count", threads.size)
            addProperty("has_more", from + page.size < threads.size)
            addProperty("cursor", (from + page.size).toString())
            add("comments", JsonArray().apply { page.forEach { add(commentInfo(store, it, me)) } })
        }
    }

    private fun commentInfo(store: Store, row: JsonObject, me: String): JsonObject = JsonObject().apply {
        addProperty("id", row.str("id"))
        addProperty("content", row.str("text"))
        addProperty("time_created", row.get("time_created")?.asLong ?: 0)
        addProperty("belong_to", row.str("belong_to"))
        addProperty("type", if (row.str("belong_to").isEmpty()) 12 else 14)
        addProperty("count_digged", diggedBy(row).size())
        addProperty("user_digged", diggedBy(row).any { it.asString == me })
        store.find("users", row.str("user_id"))?.let { user ->
            add("user", JsonObject().apply { listOf("id", "nickname", "unique_name").forEach { addProperty(it, user.str(it)) } })
        }
        store.find("comments", row.str("reply_to_id"))?.let { add("reply_to", commentInfo(store, it, me)) }
        if (row.str("belong_to").isEmpty()) add("reply_comments", JsonArray().apply {
            store.rows("comments").filter { it.str("belong_to") == row.str("id") }.sortedBy { it.get("time_created")?.asLong ?: 0 }
                .forEach { add(commentInfo(store, it, me)) }
        })
    }

    /** The signed-in user's comment on group_id (a reply when reply_id names its thread); answers its id. */
    private fun post(request: ApiRequest, store: Store): JsonObject {
        val user = AccountEndpoints.sessionUser(request, store)
        val text = request.require("text")
        val thread = request.param("reply_id").orEmpty()
        if (thread.isNotEmpty()) comment(store, thread)
        val id = "c" + ((store.rows("comments").mapNotNull { it.str("id").drop(1).toIntOrNull() }.maxOrNull() ?: 0) + 1)
        store.table("comments").add(JsonObject().apply {
            addProperty("id", id)
            addProperty("group_id", request.require("group_id"))
            addProperty("user_id", user.str("id"))
            addProperty("text", text)
            addProperty("time_created", System.currentTimeMillis() / 1000)
            addProperty("belong_to", thread)
            addProperty("reply_to_id", request.param("reply_to_reply_id").orEmpty())
        })
        return JsonObject().apply { addProperty("created_comment", id) }
    }

    /** The comment (reply_id, else comment_id) liked by the signed-in user (type "1") or unliked (type "3"). */
    private fun like(request: ApiRequest, store: Store): JsonObject {
        val me = AccountEndpoints.sessionUser(request, store).str("id")
        val row = comment(store, request.param("reply_id").orEmpty().ifEmpty { request.require("comment_id") })
        val digged = diggedBy(row)
        digged.removeAll { it.asString == me }
        if (request.require("type") == "1") digged.add(me)
        return JsonObject().apply { addProperty("liked_comment", row.str("id")) }
    }

    /** Deletes the signed-in user's comment (reply_id, else comment_id) with its replies; answers its id. */
    private fun delete(request: ApiRequest, store: Store): JsonObject {
        val me = AccountEndpoints.sessionUser(request, store).str("id")
        val row = comment(store, request.param("reply_id").orEmpty().ifEmpty { request.require("comment_id") })
        if (row.str("user_id") != me) throw ApiError(403, "not your comment")
        store.table("comments").removeAll { it.asJsonObject.let { c -> c === row || c.str("belong_to") == row.str("id") } }
        return JsonObject().apply { addProperty("deleted_comment", row.str("id")) }
    }
}
