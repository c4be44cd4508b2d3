// Replacement API server (outside code): the vibe (short video) feed, liking and unliking a vibe (the player
// info of a vibe's video is MyMusicEndpoints').
package com.aldenor.android.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object VibeEndpoints {
    val routes: Map<String, Handler> = mapOf(
        "GET /anote/v1/feed/vibes" to ::feed,
        "POST /anote/v1/me/like/ownerVibe" to ::like,
        "POST /anote/v1/me/like/ownerVibe/delete" to ::unlike
    )

    /** Who likes: the user of the request's session (no or an ended session answers HTTP 401). */
    private fun liker(request: ApiRequest, store: Store) = AccountEndpoints.sessionUser(request, store).str("id")

    /** Whose likes the feed shows: the session's user, or none. */
    private fun viewer(request: ApiRequest, store: Store) =
        PassportEndpoints.sessionUid(request, store)?.let { AccountEndpoints.user(store, it)?.str("id") }

    private fun likedBy(vibe: JsonObject): JsonArray =
        vibe.getAsJsonArray("liked_by") ?: JsonArray().also { vibe.add("liked_by", it) }

    private fun vibe(store: Store, id: String) = store.find("vibes", id) ?: throw ApiError(404, "no vibe $id")

    /** Every vibe, the one asked for (vibe_id) first. */
    private fun feed(request: ApiRequest, store: Store): JsonObject {
        val first = request.param("vibe_id").orEmpty()
        val rows = store.rows("vibes").sortedBy { if (it.str("id") == first) 0 else 1 }
        return JsonObject().apply { add("vibes", JsonArray().apply { rows.forEach { add(vibeInfo(store, it, viewer(request, store))) } }) }
    }

    private fun vibeInfo(store: Store, vibe: JsonObject, liker: String?) = JsonObject().apply {
        addProperty("id", vibe.str("id"))
        addProperty("title", vibe.str("title"))
        store.find("tracks", vibe.str("track_id"))?.let { add("bg_track", trackInfo(store, it)) }
        addProperty("bg_track_start_time", vibe.get("bg_track_start_time")?.asLong ?: 0)
        addProperty("bg_track_duration", vibe.get("bg_track_duration")?.asLong ?: 0)
        addProperty("share_url", vibe.str("share_url"))
        store.find("users", vibe.str("owner_id"))?.let { owner ->
            add("owner", JsonObject().apply {
                addProperty("id", owner.str("id"))
                addProperty("nickname", owner.str("nickname"))
                addProperty("unique_name", owner.str("unique_name"))
            })
        }
        add("stats", JsonObject().apply {
            addProperty("play_count", vibe.get("play_count")?.asInt ?: 0)
            addProperty("like_count", likedBy(vibe).size())
        })
        add("my_vibe_stats", JsonObject().apply { addProperty("liked", likedBy(vibe).any { it.asString == liker }) })
        add("video_info", vibe.getAsJsonObject("video").deepCopy().apply {
            add("poster_uri", JsonObject().apply { addProperty("uri", vibe.str("id") + "_poster"); add("urls", JsonArray()) })
        })
    }

    private fun trackInfo(store: Store, track: JsonObject) = JsonObject().apply {
        listOf("id", "name").forEach { addProperty(it, track.str(it)) }
        addProperty("vid", track.str("id"))
        addProperty("duration", track.get("duration")?.asLong ?: 0)
        store.find("albums", track.str("album_id"))?.let { album ->
            add("album", JsonObject().apply { addProperty("id", album.str("id")); addProperty("name", album.str("name")) })
        }
        add("artists", JsonArray().apply {
            track.getAsJsonArray("artist_ids")?.mapNotNull { store.find("artists", it.asString) }?.forEach { artist ->
                add(JsonObject().apply { addProperty("id", artist.str("id")); addProperty("name", artist.str("name")) })
            }
        })
    }

    /** Adds the liker to the vibe's likes (once); answers the new count. */
    private fun like(request: ApiRequest, store: Store): JsonObject {
        val liker = liker(request, store)
        val vibe = vibe(store, request.require("vibe_id"))
        val likes = likedBy(vibe)
        if (likes.none { it.asString == liker }) likes.add(liker)
        return JsonObject().apply { addProperty("like_count", likes.size()) }
    }

    /** Takes the liker's like off each vibe named in vibe_ids. */
    private fun unlike(request: ApiRequest, store: Store): JsonObject {
        val liker = liker(request, store)
        val ids = request.params["vibe_ids"].orEmpty().ifEmpty { throw ApiError(400, "missing parameter vibe_ids", 400) }
        val vibes = ids.map { vibe(store, it) }
        vibes.forEach { vibe -> likedBy(vibe).removeAll { it.asString == liker } }
        return JsonObject().apply { add("like_counts", JsonArray().apply { vibes.forEach { add(likedBy(it).size()) } }) }
    }
}
