// Replacement API server (outside code): the endpoints of ArtistApi and TasteBuilderApi: an artist's page
// (detail, hot tracks and albums pages), following and unfollowing an artist, and the taste builder's
// artists and recommended tracks; all answered from the store's artists, albums, tracks and users tables.
package com.aldenor.android.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object ArtistEndpoints {
    val routes: Map<String, Handler> = mapOf(
        "GET /anote/v1/artist/detail" to ::detail,
        "GET /anote/v1/artist/hot_tracks" to ::hotTracks,
        "GET /anote/v1/artist/albums" to ::albums,
        "POST /anote/v1/me/collection/artist" to ::follow,
        "POST /anote/v1/me/collection/artist/delete" to ::unfollow,
        "GET /anote/v1/taste_builder/artist" to ::tasteBuilderArtists,
        "GET /anote/v1/feed/song" to ::recommendTracks
    )

    private fun JsonObject.ids(name: String): List<String> = getAsJsonArray(name)?.map { it.asString } ?: emptyList()

    /** "[a, b]" or "a,b" as the ids it lists. */
    private fun ids(list: String): List<String> = list.trim('[', ']').split(',').map { it.trim().trim('"') }.filter { it.isNotEmpty() }

    private fun <T> array(rows: List<T>, map: (T) -> JsonObject) = JsonArray().apply { rows.forEach { add(map(it)) } }

    private fun url(uri: String) = JsonObject().apply {
        addProperty("uri", uri)
        add("urls", JsonArray().apply { add("http://127.0.0.1/img/") })
    }

    private fun artist(request: ApiRequest, store: Store): JsonObject =
        store.find("artists", request.require("artist_id")) ?: throw ApiError(404, "no such artist")

    /** The signed-in user: the "sessionid" cookie's session (table sessions), else the id parameter. */
    private fun me(request: ApiRequest, store: Store): JsonObject? {
        val session = request.header("Cookie")?.split(';')?.map { it.trim().split('=', limit = 2) }
            ?.firstOrNull { it.size == 2 && it[0] == "sessionid" }?.get(1)
        val uid = store.rows("sessions").firstOrNull { session != null && it.str("session") == session }?.str("user_id")
        return AccountEndpoints.user(store, uid ?: request.param("id"))
    }

    private fun followers(store: Store, id: String) = store.rows("users").count { id in (it.getAsJsonObject("collection")?.ids("artist") ?: emptyList()) }

    private fun tracksOf(store: Store, id: String) = store.rows("tracks").filter { id in it.ids("artist_ids") }

    private fun albumsOf(store: Store, id: String) =
        store.rows("albums").filter { id in it.ids("artist_ids") }.sortedByDescending { it.get("time_published")?.asLong ?: 0 }

    /** How many users collected the track: its heat. */
    private fun heat(store: Store, track: JsonObject) =
        store.rows("users").count { track.str("id") in (it.getAsJsonObject("collection")?.ids("track") ?: emptyList()) }

    /** The artists who share a track or an album with the artist. */
    private fun related(store: Store, id: String): List<JsonObject> =
        (store.rows("tracks") + store.rows("albums")).map { it.ids("artist_ids") }.filter { id in it }.flatten()
            .distinct().filter { it != id }.mapNotNull { store.find("artists", it) }

    private fun artistInfo(row: JsonObject, store: Store, user: JsonObject?) = JsonObject().apply {
        val id = row.str("id")
        addProperty("id", id)
        addProperty("name", row.str("name"))
        addProperty("brief_intro", row.str("brief_intro"))
        addProperty("count_tracks", tracksOf(store, id).size)
        addProperty("count_albums", albumsOf(store, id).size)
        add("url_pic", url("artist/$id"))
        add("stats", JsonObject().apply { addProperty("count_collected", followers(store, id)) })
        val followed = id in (user?.getAsJsonObject("collection")?.ids("artist") ?: emptyList())
        add("state", JsonObject().apply { addProperty("is_collected", followed) })
        addProperty("is_collected", followed)
    }

    /** Hot tracks first (most collected), then the others in the store's order. */
    private fun hot(store: Store, id: String) = tracksOf(store, id).sortedByDescending { heat(store, it) }

    /** A page of [rows] from the cursor (an offset) on, [count] long. */
    private fun <T> page(rows: List<T>, request: ApiRequest, count: Int, key: String, map: (T) -> JsonObject) = JsonObject().apply {
        val from = request.param("cursor")?.toIntOrNull() ?: 0
        val items = rows.drop(from).take(count)
        add(key, array(items, map))
        addProperty("max_cursor", (from + items.size).toString())
        addProperty("has_more", from + items.size < rows.size)
    }

    /** The artist, its hot tracks, its latest album and the albums before it, and the artists related to it. */
    private fun detail(request: ApiRequest, store: Store): JsonObject {
        val artist = artist(request, store)
        val id = artist.str("id")
        val albums = albumsOf(store, id)
        return JsonObject().apply {
            add("artist_info", artistInfo(artist, store, me(request, store)))
            add("hot_tracks", array(hot(store, id)) { MyMusicEndpoints.trackInfo(it, store) })
            add("latest_album", albums.firstOrNull()?.let { MyMusicEndpoints.albumInfo(it, store) } ?: JsonObject())
            add("recent_albums", array(albums.drop(1)) { MyMusicEndpoints.albumInfo(it, store) })
            add("similar_artists", array(related(store, id)) { artistInfo(it, store, me(request, store)) })
        }
    }

    private fun hotTracks(request: ApiRequest, store: Store): JsonObject {
        val id = artist(request, store).str("id")
        return page(hot(store, id), request, request.param("count")?.toIntOrNull() ?: 20, "hot_tracks") { MyMusicEndpoints.trackInfo(it, store) }
    }

    private fun albums(request: ApiRequest, store: Store): JsonObject {
        val id = artist(request, store).str("id")
        return page(albumsOf(store, id), request, request.param("count")?.toIntOrNull() ?: 20, "albums") { MyMusicEndpoints.albumInfo(it, store) }
    }

    private fun followed(request: ApiRequest, store: Store): JsonArray {
        val user = me(request, store) ?: throw ApiError(AccountEndpoints.USER_UNLOGIN, "user not signed up")
        val collection = user.getAsJsonObject("collection") ?: JsonObject().also { user.add("collection", it) }
        return collection.getAsJsonArray("artist") ?: JsonArray().also { collection.add("artist", it) }
    }

    /** Adds the artist to the user's collection. */
    private fun follow(request: ApiRequest, store: Store): JsonObject {
        val id = artist(request, store).str("id")
        val artists = followed(request, store)
        if (artists.none { it.asString == id }) artists.add(id)
        return JsonObject().apply { addProperty("collected_artist", id.filter { it.isDigit() }.toLongOrNull() ?: 0) }
    }

    /** Removes the listed artists from the user's collection. */
    private fun unfollow(request: ApiRequest, store: Store): JsonObject {
        val wanted = ids(request.require("artist_ids"))
        val artists = followed(request, store)
        val removed = artists.filter { it.asString in wanted }
        removed.forEach { artists.remove(it) }
        return JsonObject().apply {
            add("deleted_artists", JsonArray().apply { removed.forEach { add(it.asString.filter { c -> c.isDigit() }.toLongOrNull() ?: 0) } })
        }
    }

    private fun boostArtist(row: JsonObject, store: Store, withRelated: Boolean): JsonObject = JsonObject().apply {
        addProperty("id", row.str("id"))
        addProperty("name", row.str("name"))
        add("url_pic", url("artist/${row.str("id")}"))
        if (withRelated) add("related_artists", array(related(store, row.str("id"))) { boostArtist(it, store, false) })
    }

    /** Every artist of the store, each with the artists related to it. */
    private fun tasteBuilderArtists(request: ApiRequest, store: Store) = JsonObject().apply {
        add("artists", array(store.rows("artists")) { boostArtist(it, store, true) })
    }

    /** The tracks of the chosen (boost) artists; without a choice, the hot hits: the store's most collected tracks. */
    private fun recommendTracks(request: ApiRequest, store: Store): JsonObject {
        val chosen = ids(request.param("boost_artist_ids") ?: "")
        val tracks = if (chosen.isEmpty()) store.rows("tracks").sortedByDescending { heat(store, it) }
        else store.rows("tracks").filter { t -> t.ids("artist_ids").any { it in chosen } }
        return JsonObject().apply {
            add("items", array(tracks) { t ->
                JsonObject().apply { addProperty("type", "track"); addProperty("payload", MyMusicEndpoints.trackInfo(t, store).toString()) }
            })
        }
    }
}
