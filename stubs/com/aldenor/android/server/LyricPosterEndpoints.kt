// Replacement API server (outside code): lyric posters: the background tags of a category, a tag's
// background images (with a track, its album's cover second), the font styles, the picture files
// they name (drawn here, one colour per name), the uploader's credentials for a signed-in user, the
// file the uploader sends with them (table uploads: its bytes in Base64), and the poster a signed-in
// user makes of a track's lines once its file is uploaded; and a tag's
// background videos (table lyric_poster_videos: vid, tag_ids, cover, track_ids; with a track, the
// videos made for it first).
package com.aldenor.android.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO

object LyricPosterEndpoints {
    const val FILE_PATH = "/anote/v1/lyric_poster/file/"
    /** Where the uploader stand-in sends a file's bytes, on the host the credentials name. */
    const val UPLOAD_PATH = "/tos/v1/upload"

    val routes: Map<String, Handler> = mapOf(
        "GET /anote/v1/lyric_poster/tag" to ::tags,
        "GET /anote/v1/lyric_poster/image" to ::images,
        "GET /anote/v1/lyric_poster/style" to ::styles,
        "GET /anote/v1/lyric_poster/video" to ::videos,
        "GET /anote/v1/video/uploader" to ::uploader,
        "POST /anote/v1/lyric_poster/upload" to ::upload,
        "POST $UPLOAD_PATH" to ::uploadFile)

    private fun fileUrl(request: ApiRequest) = JsonArray().apply { add("http://${request.header("Host")}$FILE_PATH") }

    private fun picture(request: ApiRequest, name: String) = JsonObject().apply {
        addProperty("uri", name)
        add("urls", fileUrl(request))
    }

    private fun tags(request: ApiRequest, store: Store): JsonObject {
        val category = request.param("tag_category") ?: "lyric_poster_image_tag"
        val tags = JsonArray()
        store.rows("lyric_poster_tags").filter { it.str("category") == category }.forEach {
            tags.add(JsonObject().apply { addProperty("id", it.str("id")); addProperty("name", it.str("name")) })
        }
        return JsonObject().apply { add("tags", tags) }
    }

    private fun images(request: ApiRequest, store: Store): JsonObject {
        val tagId = request.require("tag_id")
        store.rows("lyric_poster_tags").firstOrNull { it.str("id") == tagId } ?: throw ApiError(404, "no tag $tagId")
        val images = store.rows("lyric_poster_images").filter { it.str("tag_id") == tagId }
            .map { JsonObject().apply { addProperty("id", it.str("id")); add("url", picture(request, it.str("picture"))) } }
            .toMutableList()
        request.param("track_id")?.takeIf { it.isNotEmpty() }?.let { trackId ->
            val track = store.find("tracks", trackId) ?: throw ApiError(404, "no track $trackId")
            val albumId = track.str("album_id")
            if (albumId.isNotEmpty()) {
                val cover = JsonObject().apply { addProperty("id", "album_$albumId"); add("url", picture(request, "album_$albumId")) }
                images.add(minOf(1, images.size), cover)
            }
        }
        return JsonObject().apply { add("images", JsonArray().apply { images.forEach { add(it) } }) }
    }

    private fun videos(request: ApiRequest, store: Store): JsonObject {
        val tagId = request.require("tag_id")
        store.rows("lyric_poster_tags").firstOrNull { it.str("id") == tagId } ?: throw ApiError(404, "no tag $tagId")
        val trackId = request.param("track_id").orEmpty()
        val tagged = store.rows("lyric_poster_videos").filter { row -> row.strings("tag_ids").contains(tagId) }
        val ordered = if (trackId.isEmpty()) tagged else tagged.sortedByDescending { it.strings("track_ids").contains(trackId) }
        val videos = JsonArray()
        ordered.forEach { row ->
            videos.add(JsonObject().apply {
                addProperty("vid", row.str("vid"))
                add("video_image", picture(request, row.str("cover")))
            })
        }
        return JsonObject().apply { add("videos", videos) }
    }

    private fun JsonObject.strings(name: String): List<String> = getAsJsonArray(name)?.map { it.asString } ?: emptyList()

    private fun styles(request: ApiRequest, store: Store): JsonObject {
        val styles = JsonArray()
        store.rows("lyric_poster_styles").forEach {
            styles.add(JsonObject().apply {
                addProperty("name", it.str("name"))
                addProperty("layout", it.str("name"))
                addProperty("font_name", it.str("font_name"))
                add("cover_image", picture(request, "style_" + it.str("name")))
                add("font_resource", picture(request, it.str("font_name") + ".ttf"))
            })
        }
        return JsonObject().apply { add("styles", styles) }
    }

    /** Credentials for one upload of a track's poster, issued to the session's user and kept (table upload_tokens). */
    private fun uploader(request: ApiRequest, store: Store): JsonObject {
        val user = AccountEndpoints.sessionUser(request, store)
        val trackId = request.require("track_id")
        store.find("tracks", trackId) ?: throw ApiError(404, "no track $trackId")
        val token = UUID.randomUUID().toString().replace("-", "")
        store.table("upload_tokens").add(JsonObject().apply {
            addProperty("token", token); addProperty("user_id", user.str("id")); addProperty("track_id", trackId)
        })
        val host = request.header("Host").orEmpty()
        return JsonObject().apply {
            add("uploader_info", JsonObject().apply {
                addProperty("token", token)
                addProperty("tos_host", host)
                addProperty("video_host", host)
                addProperty("user_name", user.str("id"))
                addProperty("user_key", "key_" + user.str("id"))
            })
        }
    }

    /** A file sent with a token the credentials gave (header Authorization), kept for the token's user and
     *  track; answers its uri ("image/…" or "video/…" by the kind parameter). */
    private fun uploadFile(request: ApiRequest, store: Store): JsonObject {
        val token = request.header("Authorization").orEmpty()
        val grant = store.rows("upload_tokens").firstOrNull { it.str("token") == token } ?: throw ApiError(401, "bad upload token", 401)
        val kind = request.require("kind")
        if (request.body.isEmpty()) throw ApiError(400, "empty file", 400)
        val uploads = store.table("uploads")
        val uri = kind + "/u" + (uploads.size() + 1)
        uploads.add(JsonObject().apply {
            addProperty("uri", uri); addProperty("user_id", grant.str("user_id")); addProperty("track_id", grant.str("track_id"))
            addProperty("data", Base64.getEncoder().encodeToString(request.body))
        })
        return JsonObject().apply { addProperty("uri", uri) }
    }

    /** The poster of an uploaded picture (poster_uri) or video (video_vid) with the lines it shows. */
    private fun upload(request: ApiRequest, store: Store): JsonObject {
        val user = AccountEndpoints.sessionUser(request, store)
        val trackId = request.require("track_id")
        store.find("tracks", trackId) ?: throw ApiError(404, "no track $trackId")
        val posterUri = request.param("poster_uri").orEmpty()
        val videoVid = request.param("video_vid").orEmpty()
        if (posterUri.isEmpty() && videoVid.isEmpty()) throw ApiError(400, "missing parameter poster_uri or video_vid", 400)
        val file = posterUri.ifEmpty { videoVid }
        store.rows("uploads").firstOrNull { it.str("uri") == file && it.str("user_id") == user.str("id") } ?: throw ApiError(404, "no upload $file")
        val lines = request.params["lyric_info"].orEmpty().filter { it.isNotEmpty() }
        if (lines.isEmpty()) throw ApiError(400, "missing parameter lyric_info", 400)
        val posters = store.table("lyric_posters")
        val id = "lp" + (posters.size() + 1)
        posters.add(JsonObject().apply {
            addProperty("id", id); addProperty("user_id", user.str("id")); addProperty("track_id", trackId)
            addProperty("poster_uri", posterUri); addProperty("video_vid", videoVid)
            add("lyrics", JsonArray().apply { lines.forEach { add(it) } })
        })
        return JsonObject().apply { addProperty("poster_id", id) }
    }

    /** The picture a file path names (any "~size.format" suffix dropped): a PNG filled with the name's colour. */
    fun file(path: String): ByteArray {
        val name = path.removePrefix(FILE_PATH).substringBefore('~')
        val image = BufferedImage(64, 80, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color(name.hashCode() and 0xFFFFFF)
        g.fillRect(0, 0, 64, 80)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
