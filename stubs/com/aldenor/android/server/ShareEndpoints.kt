// Replacement API server (outside code): sharing: the share link of a track, album, playlist or vibe the
// store holds, with the channel's extra parameters; an unknown item is an error.
package com.aldenor.android.server

import com.google.gson.JsonObject

object ShareEndpoints {
    private val tables = mapOf("TRACK" to "tracks", "ALBUM" to "albums", "PLAYLIST" to "playlists", "VIBE" to "vibes")

    val routes: Map<String, Handler> = mapOf("GET /anote/v1/share_link" to ::shareLink)

    private fun shareLink(request: ApiRequest, store: Store): JsonObject {
        val type = request.require("item_type")
        val table = tables[type] ?: throw ApiError(400, "unknown item type $type", 400)
        val id = request.require("item_id")
        store.find(table, id) ?: throw ApiError(404, "no $type $id")
        val extra = request.param("extra_params").orEmpty()
        return JsonObject().apply {
            addProperty("share_link", "https://company.example/s/${table}/$id" + if (extra.isEmpty()) "" else "?$extra")
        }
    }
}
