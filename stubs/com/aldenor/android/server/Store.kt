// Replacement API server's state (outside code): the tables of server-data.json (tracks, albums,
// artists, playlists, users, and the launch/version config) held in memory and changed by handlers.
package com.aldenor.android.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Reader

class Store(val data: JsonObject) {
    fun table(name: String): JsonArray = data.getAsJsonArray(name) ?: JsonArray().also { data.add(name, it) }

    fun rows(name: String): List<JsonObject> = table(name).map { it.asJsonObject }

    fun find(name: String, id: String): JsonObject? = rows(name).firstOrNull { it.str("id") == id }

    fun section(name: String): JsonObject = data.getAsJsonObject(name) ?: JsonObject()

    companion object {
        /** The tables shipped beside this class. */
        fun seeded(): Store = load(Store::class.java.getResourceAsStream("server-data.json")!!.reader())

        fun load(reader: Reader): Store = reader.use { Store(JsonParser.parseReader(it).asJsonObject) }
    }
}

fun JsonObject.str(name: String): String = get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
