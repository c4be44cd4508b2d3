// Replacement API server (outside code): the discovery and feed endpoints of FeedApi and AlbumApi: the
// discovery blocks page by page (refresh starts over, loadmore goes on), the topic tiles, the channels with
// their feeds, daily mix and charts, album detail; all built from the store's tracks, albums, artists,
// playlists, users and its "channels" and "discover" tables.
package com.aldenor.android.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object FeedEndpoints {
    val routes: Map<String, Handler> = mapOf(
        "GET /anote/v1/discover" to ::discover,
        "GET /anote/v1/discover/topic" to ::topics,
        "GET /anote/v1/channel" to { _, store -> JsonObject().apply { add("channels", JsonArray().apply { store.rows("channels").forEach { add(feedChannel(it)) } }) } },
        "GET /anote/v1/channel_info" to ::channelInfo,
        "GET /anote/v1/feed" to ::feed,
        "GET /anote/v1/feed/dailymix" to ::dailyMix,
        "GET /anote/v1/chart/detail" to ::chart,
        "GET /anote/v1/album/detail" to ::albumDetail
    )

    private const val DISCOVER_PAGE = "discover_next_page"

    private fun image(uri: String) = JsonObject().apply {
        addProperty("uri", uri)
        add("urls", JsonArray().apply { add("http://127.0.0.1/img/") })
    }

    private fun ids(row: JsonObject, name: String): List<String> = row.getAsJsonArray(name)?.map { it.asString } ?: emptyList()

    private fun artistLinks(store: Store, row: JsonObject) = JsonArray().apply {
        ids(row, "artist_ids").mapNotNull { store.find("artists", it) }.forEach { artist ->
            add(JsonObject().apply {
                addProperty("id", artist.str("id")); addProperty("name", artist.str("name"))
                add("url_pic", image("avatar/${artist.str("id")}"))
            })
        }
    }

    /** How many users collected the row, kind being the users' collection list it is counted in. */
    private fun collectedBy(store: Store, kind: String, id: String) = store.rows("users").count { user ->
        user.getAsJsonObject("collection")?.getAsJsonArray(kind)?.any { it.asString == id } == true
    }

    /** How many users played the album's or playlist's tracks lately. */
    private fun played(store: Store, trackIds: List<String>) = store.rows("users").sumOf { user ->
        user.getAsJsonArray("recently_played")?.count { it.asString in trackIds } ?: 0
    }

    private fun albumTrackIds(store: Store, albumId: String) = store.rows("tracks").filter { it.str("album_id") == albumId }.map { it.str("id") }

    fun albumInfo(store: Store, row: JsonObject) = JsonObject().apply {
        val id = row.str("id")
        val tracks = albumTrackIds(store, id)
        addProperty("id", id); addProperty("name", row.str("name"))
        add("artists", artistLinks(store, row)); add("url_pic", image("cover/$id"))
        addProperty("time_published", row.get("time_published")?.asLong ?: 0)
        addProperty("count_tracks", tracks.size)
        add("stats", JsonObject().apply {
            addProperty("count_played", played(store, tracks)); addProperty("count_collected", collectedBy(store, "album", id))
        })
    }

    fun playlistInfo(store: Store, row: JsonObject) = JsonObject().apply {
        val id = row.str("id")
        val tracks = ids(row, "track_ids")
        val owner = store.rows("users").firstOrNull { it.str("id") == row.str("owner_id") }
        addProperty("id", id); addProperty("title", row.str("title")); addProperty("description", row.str("description"))
        addProperty("count_tracks", tracks.size); addProperty("is_public", row.get("is_public")?.asBoolean ?: false)
        add("url_cover", image("playlist/$id"))
        add("owner", JsonObject().apply {
            addProperty("id", owner?.str("id") ?: ""); addProperty("nickname", owner?.str("nickname") ?: "")
            addProperty("unique_name", owner?.str("unique_name") ?: ""); add("url_avatar", image("avatar/${owner?.str("id")}"))
        })
        add("stats", JsonObject().apply {
            addProperty("count_played", played(store, tracks)); addProperty("count_collected", collectedBy(store, "playlist", id))
        })
    }

    fun trackInfo(store: Store, row: JsonObject) = MyMusicEndpoints.trackInfo(row, store).apply {
        add("stats", JsonObject().apply { addProperty("count_collected", collectedBy(store, "track", row.str("id"))) })
    }

    private fun artistInfo(store: Store, row: JsonObject) = JsonObject().apply {
        val id = row.str("id")
        addProperty("id", id); addProperty("name", row.str("name")); addProperty("brief_intro", row.str("brief_intro"))
        add("url_pic", image("avatar/$id"))
        addProperty("count_tracks", store.rows("tracks").count { id in ids(it, "artist_ids") })
        addProperty("count_albums", store.rows("albums").count { id in ids(it, "artist_ids") })
        add("stats", JsonObject().apply { addProperty("count_collected", collectedBy(store, "artist", id)) })
    }

    /** A feed item ("album:al1", "playlist:p1", "track:t1", "artist:ar1"): its type and its info as a JSON string. */
    private fun feedItem(store: Store, ref: String): JsonObject? {
        val (kind, id) = ref.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val row = store.find(if (kind == "artist") "artists" else "${kind}s", id) ?: return null
        val info = when (kind) {
            "album" -> albumInfo(store, row)
            "playlist" -> playlistInfo(store, row)
            "track" -> trackInfo(store, row)
            else -> artistInfo(store, row)
        }
        return JsonObject().apply {
            addProperty("type", kind)
            addProperty("payload", info.toString())
            // the reason an album or playlist is shown: the artists or the owner it comes from
            val from = when (kind) {
                "album" -> info.getAsJsonArray("artists").joinToString(", ") { it.asJsonObject.str("name") }
                "playlist" -> info.getAsJsonObject("owner").str("nickname")
                else -> ""
            }
            if (from.isNotEmpty()) add("recommend_reason", JsonArray().apply {
                add(JsonObject().apply { addProperty("item_type", "plain"); addProperty("text", "From") })
                add(JsonObject().apply { addProperty("item_type", "highlight"); addProperty("text", from) })
            })
        }
    }

    private fun block(store: Store, row: JsonObject) = JsonObject().apply {
        addProperty("type", row.str("type")); addProperty("title", row.str("title"))
        add("items", JsonArray().apply { ids(row, "items").mapNotNull { feedItem(store, it) }.forEach { add(it) } })
        add("property_bag", JsonObject().apply { addProperty("channel_id", row.str("channel_id")) })
    }

    /** refresh answers the first page of blocks, each loadmore the next one, until none is left. */
    private fun discover(request: ApiRequest, store: Store): JsonObject {
        val pages = store.table("discover")
        val page = if (request.param("action") == "loadmore") store.data.get(DISCOVER_PAGE)?.asInt ?: 0 else 0
        store.data.addProperty(DISCOVER_PAGE, page + 1)
        val blocks = pages.getOrNull(page)?.asJsonArray?.map { block(store, it.asJsonObject) } ?: emptyList()
        return JsonObject().apply {
            add("blocks", JsonArray().apply { blocks.forEach { add(it) } })
            addProperty("has_more", page + 1 < pages.size()); addProperty("max_cusor", page + 1); addProperty("min_cusor", page)
        }
    }

    private fun JsonArray.getOrNull(index: Int) = if (index in 0 until size()) get(index) else null

    fun feedChannel(row: JsonObject) = JsonObject().apply {
        val id = row.str("id")
        addProperty("channel_id", id); addProperty("type", row.str("type")); addProperty("channel_name", row.str("name"))
        addProperty("sub_title", row.str("sub_title")); addProperty("desc", row.str("desc"))
        add("icon_url", image("channel/$id")); add("bg_url", image("channel_bg/$id"))
        add("property_bag", JsonObject().apply { addProperty("boost_artist", row.get("boost_artist")?.asBoolean?.toString() ?: "false") })
    }

    /** The topic tiles: the channels of the daily mix (feed_track) and chart kinds. */
    private fun topics(request: ApiRequest, store: Store) = JsonObject().apply {
        add("topics", JsonArray().apply {
            store.rows("channels").filter { it.str("type") == "feed_track" || it.str("type") == "chart" }.forEach {
                add(JsonObject().apply { addProperty("type", it.str("type")); addProperty("payload", feedChannel(it).toString()) })
            }
        })
    }

    private fun channel(request: ApiRequest, store: Store) =
        store.find("channels", request.require("channel_id")) ?: throw ApiError(404, "no such channel")

    private fun channelInfo(request: ApiRequest, store: Store) = JsonObject().apply {
        val channel = feedChannel(channel(request, store))
        channel.addProperty("boost_artist", channel.getAsJsonObject("property_bag").str("boost_artist"))
        add("channel", channel)
    }

    private fun items(store: Store, refs: List<String>) = JsonArray().apply { refs.mapNotNull { feedItem(store, it) }.forEach { add(it) } }

    /** A channel's albums and playlists; without a channel, those of every feed channel. */
    private fun feed(request: ApiRequest, store: Store): JsonObject {
        val id = request.param("channel_id") ?: ""
        val channels = if (id.isEmpty()) store.rows("channels").filter { it.str("type") == "feed" } else listOf(channel(request, store))
        val refs = channels.flatMap { ids(it, "items") }.distinct()
        return JsonObject().apply { add("items", items(store, refs)); addProperty("has_more", false) }
    }

    /** The daily mix: its channel's tracks; with affiliate_selection, those of collected artists first. */
    private fun dailyMix(request: ApiRequest, store: Store): JsonObject {
        val channel = store.rows("channels").first { it.str("type") == "feed_track" }
        var refs = ids(channel, "items")
        if (request.param("affiliate_selection") == "true") {
            val collected = store.rows("users").flatMap { it.getAsJsonObject("collection")?.getAsJsonArray("artist")?.map { a -> a.asString } ?: emptyList() }
            refs = refs.sortedByDescending { ref -> store.find("tracks", ref.substringAfter(':'))?.let { ids(it, "artist_ids").any { a -> a in collected } } ?: false }
        }
        return JsonObject().apply { add("items", items(store, refs)); addProperty("has_more", false) }
    }

    private fun chart(request: ApiRequest, store: Store): JsonObject {
        val channel = channel(request, store)
        val tracks = ids(channel, "items").mapNotNull { store.find("tracks", it.substringAfter(':')) }
        return JsonObject().apply {
            add("chart", JsonObject().apply {
                addProperty("id", channel.str("id")); addProperty("title", channel.str("name")); addProperty("description", channel.str("desc"))
                addProperty("count_tracks", tracks.size)
            })
            add("tracks", JsonArray().apply { tracks.forEach { add(trackInfo(store, it)) } })
            addProperty("has_more", false); addProperty("max_cursor", "")
        }
    }

    private fun albumDetail(request: ApiRequest, store: Store): JsonObject {
        val album = store.find("albums", request.require("album_id")) ?: throw ApiError(404, "no such album")
        return JsonObject().apply {
            add("album", albumInfo(store, album))
            add("tracks", JsonArray().apply { albumTrackIds(store, album.str("id")).mapNotNull { store.find("tracks", it) }.forEach { add(MyMusicEndpoints.trackInfo(it, store)) } })
        }
    }
}
