// Replacement API server (outside code): the search endpoints of SearchApi. Every search filters the store's
// catalogue (tracks, artists, albums, playlists, users) by the query, case-insensitive, and pages by the
// cursor (the offset of the next page); suggestions list matching names, hot words come from the data file.
package com.aldenor.android.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object SearchEndpoints {
    const val PAGE_SIZE = 3
    private const val SUGGESTIONS = 10

    val routes: Map<String, Handler> = mapOf(
        "GET /anote/v1/hot_search" to ::hotSearch,
        "GET /anote/v1/sug" to ::suggestions,
        "GET /anote/v1/all/search" to ::searchAll,
        "GET /anote/v1/track/search" to { r, s -> page(r, "tracks", tracks(r, s), s).apply { bestMatch(r, s, this) } },
        "GET /anote/v1/artist/search" to { r, s -> page(r, "artists", matching(s, "artists", "name", r), s) },
        "GET /anote/v1/album/search" to { r, s -> page(r, "albums", matching(s, "albums", "name", r), s) },
        "GET /anote/v1/playlist/search" to { r, s -> page(r, "playlists", matching(s, "playlists", "title", r), s) },
        "GET /anote/v1/user/search" to { r, s -> page(r, "users", matching(s, "users", "nickname", r), s) }
    )

    private fun query(request: ApiRequest) = request.param("q")?.trim().orEmpty()

    private fun matches(text: String, q: String) = q.isNotEmpty() && text.contains(q, ignoreCase = true)

    private fun matching(store: Store, table: String, field: String, request: ApiRequest) =
        store.rows(table).filter { matches(it.str(field), query(request)) }

    private fun ids(row: JsonObject, field: String) = row.getAsJsonArray(field)?.map { it.asString }.orEmpty()

    /** Tracks named by the query or sung by an artist it names. */
    private fun tracks(request: ApiRequest, store: Store): List<JsonObject> {
        val artists = matching(store, "artists", "name", request).map { it.str("id") }
        return store.rows("tracks").filter { t -> matches(t.str("name"), query(request)) || ids(t, "artist_ids").any { it in artists } }
    }

    /** One page from the cursor (an offset; empty or "0" is the first page), with the next cursor. */
    private fun page(request: ApiRequest, key: String, rows: List<JsonObject>, store: Store): JsonObject {
        val from = request.param("cursor")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val next = minOf(from + PAGE_SIZE, rows.size)
        return JsonObject().apply {
            add(key, JsonArray().apply { rows.drop(from).take(PAGE_SIZE).forEach { add(info(key, it, store)) } })
            addProperty("has_more", next < rows.size)
            addProperty("cursor", next.toString())
        }
    }

    /** Artists whose name holds the query, beside the first page of tracks. */
    private fun bestMatch(request: ApiRequest, store: Store, answer: JsonObject) {
        if ((request.param("cursor")?.toIntOrNull() ?: 0) > 0) return
        answer.add("best_match_artists", JsonArray().apply { matching(store, "artists", "name", request).forEach { add(info("artists", it, store)) } })
    }

    private fun hotSearch(request: ApiRequest, store: Store) = JsonObject().apply {
        add("hot_searches", JsonArray().apply {
            store.table("hot_searches").forEach { word -> add(JsonObject().apply { addProperty("keyword", word.asString) }) }
        })
    }

    private fun suggestions(request: ApiRequest, store: Store) = JsonObject().apply {
        val sugs = listOf("tracks" to "song", "artists" to "artist", "albums" to "album", "playlists" to "playlist").flatMap { (table, type) ->
            matching(store, table, if (table == "playlists") "title" else "name", request).map { row ->
                JsonObject().apply {
                    addProperty("suggestion", row.str(if (table == "playlists") "title" else "name"))
                    addProperty("type", type)
                    addProperty("sug_id", row.str("id"))
                }
            }
        }
        add("sugs", JsonArray().apply { sugs.take(SUGGESTIONS).forEach { add(it) } })
    }

    /** The first page of each kind, and as top results the items (and the channel, a genre) whose name is the query itself. */
    private fun searchAll(request: ApiRequest, store: Store) = JsonObject().apply {
        val kinds = listOf("tracks" to tracks(request, store), "albums" to matching(store, "albums", "name", request),
            "artists" to matching(store, "artists", "name", request), "playlists" to matching(store, "playlists", "title", request),
            "users" to matching(store, "users", "nickname", request))
        for ((key, rows) in kinds) {
            add(key, JsonObject().apply {
                add(key, JsonArray().apply { rows.take(PAGE_SIZE).forEach { add(info(key, it, store)) } })
                addProperty("has_more", rows.size > PAGE_SIZE)
            })
        }
        val q = query(request)
        add("top_results", JsonArray().apply {
            for ((key, rows) in kinds) {
                val top = rows.firstOrNull { (it.str("name").ifEmpty { it.str("title") }.ifEmpty { it.str("nickname") }).equals(q, true) } ?: continue
                add(JsonObject().apply { addProperty("type", key.removeSuffix("s")); addProperty("payload", info(key, top, store).toString()) })
            }
            store.rows("channels").firstOrNull { it.str("name").equals(q, true) }?.let {
                add(JsonObject().apply { addProperty("type", "genre"); addProperty("payload", FeedEndpoints.feedChannel(it).toString()) })
            }
        })
    }

    private fun url(uri: String) = JsonObject().apply {
        addProperty("uri", uri)
        add("urls", JsonArray().apply { add("http://127.0.0.1/img/") })
    }

    /** A row of the store as the app's *Info for its kind (tracks, albums and playlists as the other endpoints answer them). */
    private fun info(kind: String, row: JsonObject, store: Store): JsonObject = when (kind) {
        "tracks" -> MyMusicEndpoints.trackInfo(row, store)
        "albums" -> MyMusicEndpoints.albumInfo(row, store)
        "playlists" -> FeedEndpoints.playlistInfo(store, row)
        else -> JsonObject().apply {
            val id = row.str("id")
            addProperty("id", id)
            if (kind == "artists") {
                addProperty("name", row.str("name"))
                addProperty("brief_intro", row.str("brief_intro"))
                addProperty("count_tracks", store.rows("tracks").count { id in ids(it, "artist_ids") })
                add("url_pic", url("artist/$id"))
            } else {
                addProperty("nickname", row.str("nickname"))
                addProperty("unique_name", row.str("unique_name"))
                add("url_avatar", url("avatar/$id"))
            }
        }
    }
}
