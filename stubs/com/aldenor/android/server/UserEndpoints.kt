// Replacement API server (outside code): the user endpoints of UserApi: a user's profile,
// collections, playlists and activities, the music tags, recommended backgrounds and the signed-in user's profile update.
package com.aldenor.android.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

object UserEndpoints {
    val routes: Map<String, Handler> = mapOf(
        "GET /anote/v1/user" to ::userInfo,
        "GET /anote/v1/user/collection/track/image" to ::trackImages,
        "GET /anote/v1/user/collection/track" to ::collectionTracks,
        "GET /anote/v1/user/activity" to ::activities,
        "GET /anote/v1/user/playlist" to ::playlists,
        "GET /anote/v1/user/collection/playlist" to ::collectionPlaylists,
        "GET /anote/v1/music_tag" to { _, store -> JsonObject().apply { add("tags", store.table("music_tags").deepCopy()) } },
        "GET /anote/v1/me/background/recommend" to ::recommendImages,
        "POST /anote/v1/me/info" to ::updateInfo
    )

    private fun user(request: ApiRequest, store: Store, name: String): JsonObject =
        AccountEndpoints.user(store, request.param(name)) ?: throw ApiError(AccountEndpoints.USER_UNLOGIN, "no such user")

    private fun collection(user: JsonObject, kind: String): List<String> =
        user.getAsJsonObject("collection")?.getAsJsonArray(kind)?.map { it.asString } ?: emptyList()

    /** An image address the app builds urls from: the uri on the server's image host. */
    private fun image(uri: String) = JsonObject().apply {
        addProperty("uri", uri)
        add("urls", JsonArray().apply { add("http://127.0.0.1/img/") })
    }

    private fun array(rows: List<JsonObject>) = JsonArray().apply { rows.forEach { add(it.deepCopy()) } }

    private fun userInfo(request: ApiRequest, store: Store): JsonObject {
        val user = user(request, store, "user_id")
        val stats = JsonObject().apply {
            for (kind in listOf("track", "album", "artist", "playlist")) addProperty("count_${kind}_collection", collection(user, kind).size)
        }
        val info = user.deepCopy().apply { remove("collection"); remove("recently_played"); add("stats", stats) }
        return JsonObject().apply { add("user", info); add("user_stats", stats) }
    }

    private fun collectedTracks(request: ApiRequest, store: Store) =
        collection(user(request, store, "user_id"), "track").mapNotNull { store.find("tracks", it) }

    /** The covers of the albums of the user's collected tracks. */
    private fun trackImages(request: ApiRequest, store: Store) = JsonObject().apply {
        add("track_image_urls", JsonArray().apply {
            collectedTracks(request, store).map { it.str("album_id") }.distinct().forEach { add(image("cover/$it")) }
        })
    }

    private fun collectionTracks(request: ApiRequest, store: Store) = JsonObject().apply {
        val tracks = collectedTracks(request, store)
        add("tracks", array(tracks)); addProperty("total_num", tracks.size)
    }

    private fun activities(request: ApiRequest, store: Store) =
        ProfileEndpoints.activityPage(user(request, store, "user_id"), request.param("cursor"))

    private fun playlistPage(rows: List<JsonObject>) = JsonObject().apply {
        add("playlists", array(rows)); addProperty("total_num", rows.size); addProperty("has_more", false); addProperty("cursor", "")
    }

    private fun playlists(request: ApiRequest, store: Store): JsonObject {
        val id = user(request, store, "user_id").str("id")
        return playlistPage(store.rows("playlists").filter { it.str("owner_id") == id })
    }

    private fun collectionPlaylists(request: ApiRequest, store: Store) =
        playlistPage(collection(user(request, store, "user_id"), "playlist").mapNotNull { store.find("playlists", it) })

    /** Background choices: the covers of the store's albums. */
    private fun recommendImages(request: ApiRequest, store: Store) = JsonObject().apply {
        add("image_urls", JsonArray().apply { store.rows("albums").forEach { add(image("cover/${it.str("id")}")) } })
    }

    /** Applies each field sent to the user: nickname, gender (number), tag_ids "[a,b]", avatar and background pictures. */
    private fun updateInfo(request: ApiRequest, store: Store): JsonObject {
        val user = MyMusicEndpoints.me(request, store)
        val id = user.str("id")
        val answer = JsonObject().apply { addProperty("updated_user_id", id) }
        request.param("nickname")?.let { if (it.isEmpty()) throw ApiError(400, "empty nickname"); user.addProperty("nickname", it) }
        request.param("gender")?.let { g ->
            user.addProperty("gender", listOf("unknown", "male", "female", "other").getOrNull(g.toIntOrNull() ?: -1)
                ?: throw ApiError(400, "bad gender $g", 400))
        }
        request.param("tag_ids")?.let { ids ->
            val wanted = ids.trim('[', ']').split(',').map { it.trim() }.filter { it.isNotEmpty() }
            user.add("tags", JsonArray().apply { store.rows("music_tags").filter { it.str("id") in wanted }.forEach { add(it.deepCopy()) } })
        }
        for ((field, key, answerKey) in listOf(Triple("avatar", "url_avatar", "avatar_url"), Triple("bg_image", "url_background", "bg_image_url"))) {
            val picture = request.param(field) ?: continue
            val images = store.table("images")
            val uri = "$field/$id/${images.size()}"
            images.add(JsonObject().apply { addProperty("uri", uri); add("data", JsonPrimitive(picture)) })
            user.add(key, image(uri)); answer.add(answerKey, image(uri))
        }
        request.param("bg_image_url")?.let { user.add("url_background", image(it)); answer.add("bg_image_url", image(it)) }
        return answer
    }
}
