// Replacement API server (outside code): the playlist and album endpoints of the collection pages: a
// playlist's detail with its tracks (paged), its owner editing its info and cover and appending, deleting and
// reordering its tracks; collecting a playlist or an album and uncollecting an album; recording a played
// track, playlist or album as recently played.
package com.aldenor.android.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object CollectionEndpoints {
    private const val PAGE = 20

    val routes: Map<String, Handler> = mapOf(
        "GET /anote/v1/playlist/detail" to ::detail,
        "POST /anote/v1/me/playlist/info" to ::info,
        "POST /anote/v1/me/playlist/cover" to ::cover,
        "POST /anote/v1/me/playlist/track/append" to ::append,
        "POST /anote/v1/me/playlist/edit" to ::edit,
        "POST /anote/v1/me/collection/playlist" to { r, s -> collect(r, s, "playlist", "playlists", "playlist_id") },
        "POST /anote/v1/me/collection/album" to { r, s -> collect(r, s, "album", "albums", "album_id") },
        "POST /anote/v1/me/collection/album/delete" to ::uncollectAlbums,
        "POST /anote/v1/me/recently-played" to { r, s ->
            played(r, s, "recently_played", "tracks", "track_id").apply { add("append_tracks", JsonArray().apply { add(number(r.require("track_id"))) }) }
        },
        "POST /anote/v1/me/recently-played/playlist" to { r, s -> played(r, s, "recently_played_playlists", "playlists", "playlist_id") },
        "POST /anote/v1/me/recently-played/album" to { r, s -> played(r, s, "recently_played_albums", "albums", "album_id") }
    )

    private fun ids(list: String?): List<String> =
        (list ?: "").trim('[', ']').split(',').map { it.trim().trim('"') }.filter { it.isNotEmpty() }

    /** The number in a store id ("p12" -> 12), as the client reads collected ids. */
    private fun number(id: String): Long = id.filter { it.isDigit() }.toLongOrNull() ?: 0

    private fun playlist(request: ApiRequest, store: Store): JsonObject =
        store.find("playlists", request.require("playlist_id")) ?: throw ApiError(404, "no such playlist", 404)

    private fun collection(user: JsonObject, kind: String): JsonArray {
        val collection = user.getAsJsonObject("collection") ?: JsonObject().also { user.add("collection", it) }
        return collection.getAsJsonArray(kind) ?: JsonArray().also { collection.add(kind, it) }
    }

    private fun trackIds(row: JsonObject): JsonArray = row.getAsJsonArray("track_ids") ?: JsonArray().also { row.add("track_ids", it) }

    /** A playlist the signed-in user owns; another's is refused. */
    private fun own(request: ApiRequest, store: Store): JsonObject {
        val row = playlist(request, store)
        if (row.str("owner_id") != MyMusicEndpoints.me(request, store).str("id")) throw ApiError(100003, "not the owner of the playlist")
        return row
    }

    /** The playlist with the viewer's collected state and its collectors, and a page of its tracks from max_cursor. */
    private fun detail(request: ApiRequest, store: Store): JsonObject {
        val row = playlist(request, store)
        val viewer = runCatching { MyMusicEndpoints.me(request, store) }.getOrNull()
        val id = row.str("id")
        val all = trackIds(row).map { it.asString }.mapNotNull { store.find("tracks", it) }
        val from = request.param("max_cursor")?.toIntOrNull()?.coerceIn(0, all.size) ?: 0
        val page = all.subList(from, minOf(all.size, from + PAGE))
        val info = MyMusicEndpoints.playlistInfo(row, store).apply {
            addProperty("share_url", "https://company.example/playlist/$id")
            add("state", JsonObject().apply { addProperty("is_collected", viewer?.let { v -> collection(v, "playlist").any { it.asString == id } } ?: false) })
            add("stats", JsonObject().apply { addProperty("count_collected", store.rows("users").count { u -> collection(u, "playlist").any { it.asString == id } }) })
        }
        return JsonObject().apply {
            add("playlist", info)
            addProperty("share_url", info.str("share_url"))
            add("tracks", JsonArray().apply { page.forEach { add(MyMusicEndpoints.trackInfo(it, store)) } })
            addProperty("max_cursor", from + page.size)
            addProperty("has_more", from + page.size < all.size)
        }
    }

    /** Name (required), description and visibility of the owner's playlist; a picture too when sent. */
    private fun info(request: ApiRequest, store: Store): JsonObject {
        val row = own(request, store)
        row.addProperty("title", request.require("name"))
        row.addProperty("description", request.param("description") ?: "")
        row.addProperty("is_public", request.param("is_public") == "true")
        row.addProperty("time_updated", System.currentTimeMillis() / 1000)
        request.param("picture")?.takeIf { it.isNotEmpty() }?.let { setCover(row, it) }
        return JsonObject().apply { addProperty("updated_playlist", row.str("id")) }
    }

    /** The cover is named by the picture's content, so a new picture gives a new address. */
    private fun setCover(row: JsonObject, picture: String) {
        row.addProperty("cover", "playlist/${row.str("id")}/${Integer.toHexString(picture.hashCode())}")
    }

    private fun cover(request: ApiRequest, store: Store): JsonObject {
        val row = own(request, store)
        setCover(row, request.require("picture"))
        return JsonObject().apply {
            addProperty("updated_playlist", row.str("id"))
            add("url_cover", MyMusicEndpoints.playlistInfo(row, store).get("url_cover"))
        }
    }

    /** Appends the listed tracks the catalogue has and the playlist lacks. */
    private fun append(request: ApiRequest, store: Store): JsonObject {
        val row = own(request, store)
        val tracks = trackIds(row)
        val added = ids(request.require("track_ids")).filter { id -> store.find("tracks", id) != null && tracks.none { it.asString == id } }.distinct()
        added.forEach { tracks.add(it) }
        row.addProperty("time_updated", System.currentTimeMillis() / 1000)
        return JsonObject().apply { add("appended_tracks", JsonArray().apply { added.forEach { add(it) } }) }
    }

    /** Deletes the listed tracks; a non-empty sort list gives the playlist's new order. */
    private fun edit(request: ApiRequest, store: Store): JsonObject {
        val row = own(request, store)
        val deleted = ids(request.param("delete_track_ids"))
        val order = ids(request.param("sort_track_ids"))
        var kept = trackIds(row).map { it.asString }.filter { it !in deleted }
        if (order.isNotEmpty()) kept = order.filter { it in kept } + kept.filter { it !in order }
        row.add("track_ids", JsonArray().apply { kept.forEach { add(it) } })
        row.addProperty("time_updated", System.currentTimeMillis() / 1000)
        return JsonObject().apply { addProperty("edit_playlist_id", row.str("id")) }
    }

    private fun collect(request: ApiRequest, store: Store, kind: String, table: String, field: String): JsonObject {
        val id = request.require(field)
        store.find(table, id) ?: throw ApiError(404, "no such $kind", 404)
        val collected = collection(MyMusicEndpoints.me(request, store), kind)
        if (collected.none { it.asString == id }) collected.add(id)
        return JsonObject().apply { addProperty("collected_$kind", number(id)) }
    }

    private fun uncollectAlbums(request: ApiRequest, store: Store): JsonObject {
        val wanted = ids(request.require("album_ids"))
        val collected = collection(MyMusicEndpoints.me(request, store), "album")
        val removed = collected.filter { it.asString in wanted }
        removed.forEach { collected.remove(it) }
        return JsonObject().apply { add("deleted_albums", JsonArray().apply { removed.forEach { add(number(it.asString)) } }) }
    }

    /** Puts the group first in the user's recently played list of its kind. */
    private fun played(request: ApiRequest, store: Store, key: String, table: String, field: String): JsonObject {
        val id = request.require(field)
        store.find(table, id) ?: throw ApiError(404, "no such group", 404)
        val user = MyMusicEndpoints.me(request, store)
        val list = user.getAsJsonArray(key) ?: JsonArray().also { user.add(key, it) }
        list.filter { it.asString == id }.forEach { list.remove(it) }
        val rest = list.deepCopy()
        while (list.size() > 0) list.remove(0)
        list.add(id)
        list.addAll(rest)
        return JsonObject()
    }
}
