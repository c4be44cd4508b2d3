// Replacement API server (outside code): the My Music endpoints of the signed-in user: my playlists
// (list, create, delete), my collections and their removal, recently played and its removal, the unread
// notification count, the download usage quota and the local tracks the app uploads; and what a download fetches: a track's player info, its video
// model (the file's address per quality) and the file (/media/<track id>, a WAV of the track's length).
package com.aldenor.android.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object MyMusicEndpoints {
    private val KINDS = mapOf("track" to "tracks", "album" to "albums", "artist" to "artists", "playlist" to "playlists")

    val routes: Map<String, Handler> = mapOf(
        "GET /anote/v1/notification/unread" to ::unread,
        "GET /anote/v1/me/playlist" to ::myPlaylists,
        "POST /anote/v1/me/playlist" to ::createPlaylist,
        "POST /anote/v1/me/playlist/delete" to ::deletePlaylists,
        "GET /anote/v1/me/collection/track" to { r, s -> tracks(collection(me(r, s), "track").strings().mapNotNull { s.find("tracks", it) }, s) },
        "GET /anote/v1/me/collection/album" to { r, s -> albums(collection(me(r, s), "album").strings().mapNotNull { s.find("albums", it) }, s) },
        "GET /anote/v1/me/collection/artist" to { r, s ->
            JsonObject().apply { add("artists", array(collection(me(r, s), "artist").strings().mapNotNull { s.find("artists", it) }) { artistInfo(it, s) }) }
        },
        "GET /anote/v1/me/collection/playlist" to { r, s -> playlists(collection(me(r, s), "playlist").strings().mapNotNull { s.find("playlists", it) }, s) },
        "POST /anote/v1/me/collection/track/delete" to { r, s -> remove(r, s, "track", "track_ids") },
        "POST /anote/v1/me/collection/playlist/delete" to { r, s -> remove(r, s, "playlist", "playlist_ids") },
        "GET /anote/v1/me/recently-played" to { r, s -> tracks(recent(me(r, s), "recently_played").mapNotNull { s.find("tracks", it) }, s) },
        "GET /anote/v1/me/recently-played/album" to { r, s -> albums(recent(me(r, s), "recently_played_albums").mapNotNull { s.find("albums", it) }, s) },
        "GET /anote/v1/me/recently-played/playlist" to { r, s -> playlists(recent(me(r, s), "recently_played_playlists").mapNotNull { s.find("playlists", it) }, s) },
        "POST /anote/v1/me/recently-played/delete" to ::deleteRecentlyPlayed,
        "GET /anote/v1/me/usage" to { r, s -> usage(me(r, s), s) },
        "POST /anote/v1/me/usage" to ::useDownloads,
        "POST /anote/v1/me/preference" to ::savePreference,
        "GET /anote/v1/player" to ::playerInfo,
        "GET /anote/v1/video_model" to ::videoModel
    )

    const val MEDIA_PATH = "/media/"

    /**
     * The signed-in user: the one whose session the "sessionid" cookie names (table sessions), else the
     * one the id parameter names, as the other /me endpoints take it.
     */
    fun me(request: ApiRequest, store: Store): JsonObject {
        val session = request.header("Cookie")?.split(';')?.map { it.trim().split('=', limit = 2) }
            ?.firstOrNull { it.size == 2 && it[0] == "sessionid" }?.get(1)
        val uid = store.rows("sessions").firstOrNull { session != null && it.str("session") == session }?.str("user_id")
        return AccountEndpoints.user(store, uid ?: request.param("id"))
            ?: throw ApiError(AccountEndpoints.USER_UNLOGIN, "user not signed up")
    }

    /** "[a,b]" or "a,b" as the ids it lists. */
    private fun ids(list: String): List<String> = list.trim('[', ']').split(',').map { it.trim().trim('"') }.filter { it.isNotEmpty() }

    private fun collection(user: JsonObject, kind: String): JsonArray =
        user.getAsJsonObject("collection")?.getAsJsonArray(kind)
            ?: JsonArray().also { a -> (user.getAsJsonObject("collection") ?: JsonObject().also { user.add("collection", it) }).add(kind, a) }

    private fun recent(user: JsonObject, key: String): List<String> = user.getAsJsonArray(key)?.map { it.asString } ?: emptyList()

    private fun <T> array(rows: List<T>, map: (T) -> JsonObject) = JsonArray().apply { rows.forEach { add(map(it)) } }

    private fun JsonArray.strings() = map { it.asString }

    /** An address of a picture the store names by uri. */
    private fun url(uri: String) = JsonObject().apply {
        addProperty("uri", uri)
        add("urls", JsonArray().apply { add("http://127.0.0.1/img/") })
    }

    private fun brief(user: JsonObject?) = JsonObject().apply {
        addProperty("id", user?.str("id") ?: "")
        addProperty("nickname", user?.str("nickname") ?: "")
        addProperty("unique_name", user?.str("unique_name") ?: "")
        add("url_avatar", url("avatar/${user?.str("id") ?: ""}"))
    }

    private fun artistLinks(row: JsonObject, store: Store) = array(row.getAsJsonArray("artist_ids")?.strings().orEmpty()) { id ->
        JsonObject().apply { addProperty("id", id); addProperty("name", store.find("artists", id)?.str("name") ?: "") }
    }

    fun trackInfo(row: JsonObject, store: Store) = JsonObject().apply {
        val album = store.find("albums", row.str("album_id"))
        addProperty("id", row.str("id"))
        addProperty("name", row.str("name"))
        addProperty("duration", row.get("duration")?.asLong ?: 0)
        addProperty("vid", row.str("id"))
        add("album", JsonObject().apply {
            addProperty("id", row.str("album_id")); addProperty("name", album?.str("name") ?: ""); add("url_pic", url("cover/${row.str("album_id")}"))
        })
        add("artists", artistLinks(row, store))
        // the sizes of the track at each bit rate (hr 320, mr 192, lr 128 kbit/s) from its duration
        listOf(Triple("hr", 320, "highest"), Triple("mr", 192, "higher"), Triple("lr", 128, "medium")).forEach { (key, kbps, quality) ->
            add(key, JsonObject().apply {
                addProperty("br", kbps * 1000); addProperty("quality", quality)
                addProperty("size", (row.get("duration")?.asLong ?: 0) * kbps / 8)
            })
        }
    }

    fun albumInfo(row: JsonObject, store: Store) = JsonObject().apply {
        addProperty("id", row.str("id"))
        addProperty("name", row.str("name"))
        addProperty("count_tracks", store.rows("tracks").count { it.str("album_id") == row.str("id") })
        addProperty("time_published", row.get("time_published")?.asLong ?: 0)
        add("url_pic", url("cover/${row.str("id")}"))
        add("artists", artistLinks(row, store))
    }

    fun artistInfo(row: JsonObject, store: Store) = JsonObject().apply {
        addProperty("id", row.str("id"))
        addProperty("name", row.str("name"))
        addProperty("brief_intro", row.str("brief_intro"))
        addProperty("count_tracks", store.rows("tracks").count { t -> t.getAsJsonArray("artist_ids")?.strings()?.contains(row.str("id")) == true })
        addProperty("count_albums", store.rows("albums").count { a -> a.getAsJsonArray("artist_ids")?.strings()?.contains(row.str("id")) == true })
        add("url_pic", url("artist/${row.str("id")}"))
    }

    fun playlistInfo(row: JsonObject, store: Store) = JsonObject().apply {
        addProperty("id", row.str("id"))
        addProperty("title", row.str("title"))
        addProperty("description", row.str("description"))
        addProperty("is_public", row.get("is_public")?.asBoolean ?: false)
        addProperty("count_tracks", row.getAsJsonArray("track_ids")?.size() ?: 0)
        addProperty("time_updated", row.get("time_updated")?.asLong ?: 0)
        add("owner", brief(AccountEndpoints.user(store, row.str("owner_id"))))
        add("url_cover", url(row.str("cover").ifEmpty { "playlist/${row.str("id")}" }))
        addProperty("is_default_cover", row.str("cover").isEmpty())
    }

    private fun page(key: String, items: JsonArray) = JsonObject().apply {
        add(key, items); addProperty("total_num", items.size()); addProperty("has_more", false); addProperty("cursor", "")
    }

    private fun tracks(rows: List<JsonObject>, store: Store) = page("tracks", array(rows) { trackInfo(it, store) })

    private fun albums(rows: List<JsonObject>, store: Store) = page("albums", array(rows) { albumInfo(it, store) })

    private fun playlists(rows: List<JsonObject>, store: Store) = page("playlists", array(rows) { playlistInfo(it, store) })

    /** Unread notifications addressed to the user (or to everyone). */
    private fun unread(request: ApiRequest, store: Store): JsonObject {
        val id = me(request, store).str("id")
        val count = store.rows("notifications").count { n ->
            !(n.get("read")?.asBoolean ?: false) && (n.str("user_id").isEmpty() || n.str("user_id") == id)
        }
        return JsonObject().apply { addProperty("unread", count) }
    }

    private fun myPlaylists(request: ApiRequest, store: Store): JsonObject {
        val id = me(request, store).str("id")
        return playlists(store.rows("playlists").filter { it.str("owner_id") == id }, store)
    }

    /** A new empty playlist of the user, named by the request. */
    private fun createPlaylist(request: ApiRequest, store: Store): JsonObject {
        val user = me(request, store)
        val name = request.require("name")
        val table = store.table("playlists")
        val id = "p" + ((store.rows("playlists").maxOfOrNull { it.str("id").drop(1).toIntOrNull() ?: 0 } ?: 0) + 1)
        val row = JsonObject().apply {
            addProperty("id", id)
            addProperty("title", name)
            addProperty("owner_id", user.str("id"))
            addProperty("is_public", request.param("is_public") == "true")
            addProperty("description", "")
            addProperty("time_updated", System.currentTimeMillis() / 1000)
            add("track_ids", JsonArray())
        }
        table.add(row)
        return JsonObject().apply { addProperty("created_playlist", id); add("playlist", playlistInfo(row, store)) }
    }

    /** Deletes those of the listed playlists that the user owns; another's playlist is refused. */
    private fun deletePlaylists(request: ApiRequest, store: Store): JsonObject {
        val userId = me(request, store).str("id")
        val wanted = ids(request.require("playlist_ids"))
        val table = store.table("playlists")
        val rows = wanted.mapNotNull { store.find("playlists", it) }
        if (rows.any { it.str("owner_id") != userId }) throw ApiError(100003, "not the owner of the playlist")
        rows.forEach { table.remove(it) }
        return JsonObject().apply { add("deleted_playlists", JsonArray().apply { rows.forEach { add(it.str("id")) } }) }
    }

    /** Removes the listed ids from the user's collection of [kind]. */
    private fun remove(request: ApiRequest, store: Store, kind: String, field: String): JsonObject {
        val wanted = ids(request.require(field))
        val collection = collection(me(request, store), kind)
        collection.filter { it.asString in wanted }.forEach { collection.remove(it) }
        // The client reads deleted tracks and playlists as numbers (the digits of the id).
        return JsonObject().apply {
            add("deleted_${KINDS.getValue(kind)}", JsonArray().apply {
                wanted.forEach { add(it.filter(Char::isDigit).toLongOrNull() ?: 0) }
            })
        }
    }

    /** Keeps the local tracks the app sent (a JSON list of name and artist) as the user's local music. */
    private fun savePreference(request: ApiRequest, store: Store): JsonObject {
        me(request, store).add("local_tracks", com.google.gson.JsonParser.parseString(request.require("tracks")).asJsonArray)
        return JsonObject()
    }

    private fun deleteRecentlyPlayed(request: ApiRequest, store: Store): JsonObject {
        val wanted = ids(request.require("track_ids"))
        val played = me(request, store).getAsJsonArray("recently_played") ?: JsonArray()
        played.filter { it.asString in wanted }.forEach { played.remove(it) }
        return JsonObject()
    }

    /** The download quota of the current cycle: quota from the store's usage section, consumed by the user. */
    private fun usage(user: JsonObject, store: Store): JsonObject {
        val limits = store.section("usage")
        val quota = limits.get("download_quota")?.asInt ?: 0
        val consumed = user.getAsJsonArray("downloaded_tracks")?.size() ?: 0
        return JsonObject().apply {
            add("download", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("has_quota", consumed < quota)
                    addProperty("cycle_type", limits.str("cycle_type"))
                    addProperty("quota", quota)
                    addProperty("consumed", consumed)
                })
            })
        }
    }

    /** Counts the downloaded tracks against the quota; a download past it is refused. */
    private fun useDownloads(request: ApiRequest, store: Store): JsonObject {
        val user = me(request, store)
        val downloaded = user.getAsJsonArray("downloaded_tracks") ?: JsonArray().also { user.add("downloaded_tracks", it) }
        val quota = store.section("usage").get("download_quota")?.asInt ?: 0
        for (id in ids(request.require("downloaded_tracks"))) {
            if (downloaded.any { it.asString == id }) continue
            if (downloaded.size() >= quota) throw ApiError(100010, "download quota reached")
            downloaded.add(id)
        }
        return usage(user, store)
    }

    private fun track(store: Store, id: String?): JsonObject =
        store.find("tracks", id ?: "") ?: throw ApiError(404, "no track $id", 404)

    /** The track a media id names: a track's id or vid, or a vibe's video (the vibe's track). */
    private fun mediaTrack(store: Store, id: String?): JsonObject =
        store.find("tracks", id ?: "") ?: store.rows("tracks").firstOrNull { it.str("vid") == id }
            ?: store.rows("vibes").firstOrNull { it.getAsJsonObject("video")?.str("vid") == id }?.let { store.find("tracks", it.str("track_id")) }
            ?: throw ApiError(404, "no media $id", 404)

    /** Where the player fetches the media's video model, on the host the request came to. */
    private fun playerInfo(request: ApiRequest, store: Store): JsonObject {
        val id = request.require("media_id")
        mediaTrack(store, id)
        return JsonObject().apply {
            add("player_info", JsonObject().apply {
                addProperty("media_id", id)
                addProperty("player_version", 1)
                addProperty("authorization", "local")
                addProperty("url_player_info", "http://${request.header("Host")}/anote/v1/video_model?vid=$id")
            })
        }
    }

    /** One stream per quality, each addressing the track's file (base64, as the engine's main_url is). */
    private fun videoModel(request: ApiRequest, store: Store): JsonObject {
        val row = mediaTrack(store, request.require("vid"))
        val id = row.str("id")
        val url = java.util.Base64.getEncoder().encodeToString("http://${request.header("Host")}$MEDIA_PATH$id".toByteArray())
        return JsonObject().apply {
            addProperty("video_duration", (row.get("duration")?.asLong ?: 0) / 1000.0)
            add("video_list", JsonArray().apply {
                for (quality in listOf("highest", "higher", "medium")) add(JsonObject().apply {
                    addProperty("definition", quality); addProperty("main_url", url); addProperty("spadea", "")
                })
            })
        }
    }

    /** The file of the track the path names: an 8-bit mono WAV of silence at 100 Hz, as long as the track. */
    fun media(path: String, store: Store): ByteArray? {
        val row = store.find("tracks", path.removePrefix(MEDIA_PATH)) ?: return null
        val samples = (row.get("duration")?.asLong ?: 0) / 10
        val buffer = java.nio.ByteBuffer.allocate(44 + samples.toInt()).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + samples.toInt()).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(100).putInt(100).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(samples.toInt())
        repeat(samples.toInt()) { buffer.put(128.toByte()) }
        return buffer.array()
    }
}
