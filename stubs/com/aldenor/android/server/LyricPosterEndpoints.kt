// Replacement API server (outside code): lyric posters' background material: the tags of a category
// (table lyric_poster_tags: id, name, category) and the background videos of a tag (table
// lyric_poster_videos: vid, tag_ids, cover, track_ids; a track's own videos come first when the
// request names it, and a gif video is a loop made from the track's own video).
package com.aldenor.android.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object LyricPosterEndpoints {
    val routes: Map<String, Handler> = mapOf(
        "GET /anote/v1/lyric_poster/tag" to ::tags,
        "GET /anote/v1/lyric_poster/video" to ::videos
    )

    private fun tags(request: ApiRequest, store: Store): JsonObject {
        val category = request.param("tag_category") ?: "lyric_poster_image_tag"
        val tags = JsonArray()
        store.rows("lyric_poster_tags").filter { it.str("category") == category }.forEach {
            tags.add(JsonObject().apply {
                addProperty("id", it.str("id"))
                addProperty("name", it.str("name"))
            })
        }
        return JsonObject().apply { add("tags", tags) }
    }

    private fun videos(request: ApiRequest, store: Store): JsonObject {
        val tagId = request.require("tag_id")
        val trackId = request.param("track_id").orEmpty()
        val tagged = store.rows("lyric_poster_videos").filter { row -> row.strings("tag_ids").contains(tagId) }
        val ordered = if (trackId.isEmpty()) tagged else tagged.sortedByDescending { it.strings("track_ids").contains(trackId) }
        val videos = JsonArray()
        ordered.forEach { row ->
            videos.add(JsonObject().apply {
                addProperty("vid", row.str("vid"))
                add("video_image", JsonObject().apply {
                    addProperty("uri", row.str("cover"))
                    add("urls", JsonArray().apply { add(row.str("cover")) })
                })
            })
        }
        return JsonObject().apply { add("videos", videos) }
    }

    private fun JsonObject.strings(name: String): List<String> =
        getAsJsonArray(name)?.map { it.asString } ?: emptyList()
}
