/*
 * Maps PlayAction to and from a JSON string for Gson. Its value is written lowercased with
 * Locale.US, so the output is the same on every device locale. A read string is resolved through
 * PlayAction.fromValue.
 */
package com.aldenor.android.analyse.adapters

import com.aldenor.android.analyse.PlayAction
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException
import java.util.Locale

/**
 * Adapter to make sure of compatibility with custom type PlayAction
 */
class PlayActionAdapter : TypeAdapter<PlayAction>() {
  @Throws(IOException::class)
  override fun write(writer: JsonWriter, playAction: PlayAction?) {
    writePlayAction(writer, playAction)
  }

  @Throws(IOException::class)
  override fun read(reader: JsonReader): PlayAction {
    return readPlayAction(reader)
  }

  fun writePlayAction(writer: JsonWriter, playAction: PlayAction?) {
    if (playAction == null) {
      writer.nullValue()
      return
    }
    writer.value(playAction.value.toLowerCase(Locale.US))
  }

  fun readPlayAction(reader: JsonReader?): PlayAction {
    // A null reader or a JSON null token gives PlayAction.None. nextNull consumes the token so
    // that the next read starts after it.
    if ((reader?.peek() ?: return PlayAction.None) == JsonToken.NULL) {
      reader.nextNull()
      return PlayAction.None
    }
    val playAction = reader.nextString()
    return PlayAction.fromValue(playAction)
  }
}
