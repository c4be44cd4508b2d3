/*
 * Maps Scene to and from a JSON string for Gson. Its value is written lowercased with Locale.US,
 * and strings are read back through Scene.fromValue.
 */
package com.aldenor.android.analyse.adapters

import com.aldenor.android.common.router.Scene
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException
import java.util.Locale

/**
 * Adapter to make sure of compatibility with custom type Scene
 */
class SceneAdapter : TypeAdapter<Scene>() {
  @Throws(IOException::class)
  override fun write(writer: JsonWriter, scene: Scene?) {
    writeScene(writer, scene)
  }

  @Throws(IOException::class)
  override fun read(reader: JsonReader): Scene {
    return readScene(reader)
  }
  fun writeScene(writer: JsonWriter, scene: Scene?) {
    if (scene == null) {
      writer.nullValue()
      return
    }
    writer.value(scene.value.toLowerCase(Locale.US))
  }

  fun readScene(reader: JsonReader?): Scene {
    // Both a null reader and JSON null give Scene.None. nextNull steps past the null token before
    // returning, so the stream stays in step.
    if ((reader?.peek() ?: return Scene.None) == JsonToken.NULL) {
      reader.nextNull()
      return Scene.None
    }
    val scene = reader.nextString()
    return Scene.fromValue(scene)
  }
}
