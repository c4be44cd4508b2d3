/*
 * Converts GroupType to and from a JSON string for Gson. write and read only delegate to
 * writeGroupType and readGroupType. The written label is lowercased with Locale.US, so the output
 * does not change with the device locale. A string that is read back goes through
 * GroupType.fromLabel.
 */
package com.aldenor.android.analyse.adapters

import com.aldenor.android.common.router.GroupType
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException
import java.util.Locale

/**
 * Adapter to make sure of compatibility with custom type GroupType
 */
class GroupTypeAdapter : TypeAdapter<GroupType>() {
    @Throws(IOException::class)
    override fun write(writer: JsonWriter, groupType: GroupType?) {
        writeGroupType(writer, groupType)
    }

    @Throws(IOException::class)
    override fun read(reader: JsonReader): GroupType {
        return readGroupType(reader)
    }

    fun writeGroupType(writer: JsonWriter, groupType: GroupType?) {
        if (groupType == null) {
            writer.nullValue()
            return
        }
        writer.value(groupType.label.toLowerCase(Locale.US))
    }

    fun readGroupType(reader: JsonReader?): GroupType {
        // A null reader returns None without touching the stream. A JSON null must be consumed
        // with nextNull so that the reader moves past it, and it also maps to None.
        if ((reader?.peek() ?: return GroupType.None) == JsonToken.NULL) {
            reader.nextNull()
            return GroupType.None
        }
        val groupType = reader.nextString()
        return GroupType.fromLabel(groupType)
    }
}
