// Replacement API server (outside code): the player's endpoints. A track's detail and its player
// info, its lyric (table lyrics), its stats (counts kept on the track row), the play and share
// counters, collecting tracks into the signed-in user's collection, lyric and playlist reports (table cases),
// and what relates to a track (its artists, their other tracks, their albums and the playlists holding it).
package com.aldenor.android.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Routes map each handler by "METHOD path", as in MyMusicEndpoints.routes, and every track lookup
 * goes through track, so an unknown track id fails the whole call with a 404 ApiError. Counters
 * live on the track row: count adds one to count_played or count_shared for each listed id.
 * collect adds to count_collected only for ids not yet in the user's collection, so collecting a
 * track twice changes nothing. report accepts a group_id that names either a playlist or a track.
 * related reuses MyMusicEndpoints' info builders and writes each result as a JSON string in
 * payload, and detail's player entries point at video_model on the request's Host.
 */
object PlayingEndpoints {
    val routes: Map<String, Handler> = mapOf(
        "GET /anote/v1/track/detail" to ::detail,
        "GET /anote/v1/lyric" to ::lyric,
        "GET /anote/v1/track/stats" to { r, s -> stats(track(s, r.require("track_id"))) },
        "POST /anote/v1/count/track_played" to { r, s -> count(r, s, "count_played") },
        "POST /anote/v1/count/track_shared" to { r, s -> count(r, s, "count_shared") },
        "POST /anote/v1/me/collection/track" to ::collect,
        "POST /anote/v1/case" to ::report,
        "GET /anote/v1/feed/related" to ::related
    )

    /** "[a,b]" or "a,b" as the ids it lists. */
    private fun ids(list: String): List<String> = list.trim('[', ']').split(',').map { it.trim().trim('"') }.filter { it.isNotEmpty() }

    private fun track(store: Store, id: String): JsonObject =
        store.find("tracks", id) ?: throw ApiError(404, "no track $id", 404)

    private fun trackInfo(row: JsonObject, store: Store) = JsonObject().apply {
        addProperty("id", row.str("id"))
        addProperty("name", row.str("name"))
        addProperty("duration", row.get("duration")?.asLong ?: 0)
        addProperty("vid", row.str("id"))
        add("album", JsonObject().apply {
            addProperty("id", row.str("album_id"))
            addProperty("name", store.find("albums", row.str("album_id"))?.str("name") ?: "")
        })
        add("artists", JsonArray().apply {
            row.getAsJsonArray("artist_ids")?.forEach { id ->
                add(JsonObject().apply {
                    addProperty("id", id.asString)
                    addProperty("name", store.find("artists", id.asString)?.str("name") ?: "")
                })
            }
        })
    }

    /** The track and the player info of its media (the track's own id names its media). */
    private fun detail(request: ApiRequest, store: Store): JsonObject {
        val row = track(store, request.require("track_id"))
        val host = request.header("Host")
        fun player(mediaId: String) = JsonObject().apply {
            addProperty("media_id", mediaId)
            addProperty("player_version", 1)
            addProperty("url_player_info", "http://$host/anote/v1/video_model?vid=$mediaId")
        }
        return JsonObject().apply {
            add("track", trackInfo(row, store))
            add("player_info", player(row.str("id")))
            request.param("immersion_media_id")?.takeIf { it.isNotEmpty() }?.let { add("immersion_player_info", player(it)) }
            addProperty("share_url", "http://$host/track/${row.str("id")}")
        }
    }

    private fun lyric(request: ApiRequest, store: Store): JsonObject {
        val id = track(store, request.require("track_id")).str("id")
        val text = store.rows("lyrics").firstOrNull { it.str("track_id") == id }?.str("text") ?: ""
        return JsonObject().apply { addProperty("lyric", text) }
    }

    private fun stats(row: JsonObject) = JsonObject().apply {
        for (key in listOf("count_played", "count_collected", "count_comment", "count_shared")) {
            addProperty(key, row.get(key)?.asInt ?: 0)
        }
    }

    private fun count(request: ApiRequest, store: Store, key: String): JsonObject {
        for (id in ids(request.require("track_ids"))) {
            val row = track(store, id)
            row.addProperty(key, (row.get(key)?.asInt ?: 0) + 1)
        }
        return JsonObject()
    }

    /** Adds the tracks (track_id, or track_ids) to the user's collection. */
    private fun collect(request: ApiRequest, store: Store): JsonObject {
        val user = MyMusicEndpoints.me(request, store)
        val collection = user.getAsJsonObject("collection") ?: JsonObject().also { user.add("collection", it) }
        val tracks = collection.getAsJsonArray("track") ?: JsonArray().also { collection.add("track", it) }
        val wanted = request.param("track_ids")?.let(::ids) ?: listOf(request.require("track_id"))
        for (id in wanted) {
            val row = track(store, id)
            if (tracks.none { it.asString == id }) {
                tracks.add(id)
                row.addProperty("count_collected", (row.get("count_collected")?.asInt ?: 0) + 1)
            }
        }
        return JsonObject()
    }

    /** Keeps a lyric report: the track, its group type and what is wrong. */
    private fun report(request: ApiRequest, store: Store): JsonObject {
        if (store.find("playlists", request.require("group_id")) == null) track(store, request.require("group_id"))
        store.table("cases").add(JsonObject().apply {
            addProperty("group_id", request.require("group_id"))
            addProperty("group_type", request.param("group_type") ?: "")
            addProperty("err", request.require("err"))
        })
        return JsonObject()
    }

    /** The track's artists; the other tracks of those artists; their albums and the playlists holding the track. */
    private fun related(request: ApiRequest, store: Store): JsonObject {
        val row = track(store, request.require("track_id"))
        val id = row.str("id")
        val artistIds = row.getAsJsonArray("artist_ids")?.map { it.asString }.orEmpty()
        fun byArtist(r: JsonObject) = r.getAsJsonArray("artist_ids")?.any { it.asString in artistIds } == true
        fun item(type: String, info: JsonObject) = JsonObject().apply { addProperty("type", type); addProperty("payload", info.toString()) }
        fun items(list: List<JsonObject>) = JsonArray().apply { list.forEach { add(it) } }
        return JsonObject().apply {
            add("artists", items(artistIds.mapNotNull { store.find("artists", it) }.map { item("artist", MyMusicEndpoints.artistInfo(it, store)) }))
            add("tracks", items(store.rows("tracks").filter { it.str("id") != id && byArtist(it) }.map { item("track", MyMusicEndpoints.trackInfo(it, store)) }))
            add("track_sets", items(store.rows("albums").filter(::byArtist).map { item("album", MyMusicEndpoints.albumInfo(it, store)) } +
                store.rows("playlists").filter { p -> p.getAsJsonArray("track_ids")?.any { it.asString == id } == true }
                    .map { item("playlist", MyMusicEndpoints.playlistInfo(it, store)) }))
        }
    }
}
