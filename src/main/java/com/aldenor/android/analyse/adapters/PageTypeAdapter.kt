/*
 * Maps PageType to and from a JSON string for Gson through its label. The label is written with no
 * case folding, and a read string is resolved by PageType.fromLabel.
 */
package com.aldenor.android.analyse.adapters

import com.aldenor.android.common.router.PageType
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException

/**
 * Adapter to make sure of compatibility with custom type PageType
 */
class PageTypeAdapter : TypeAdapter<PageType>() {
  @Throws(IOException::class)
  override fun write(writer: JsonWriter, pageType: PageType?) {
    writePageType(writer, pageType)
  }

  @Throws(IOException::class)
  override fun read(reader: JsonReader): PageType {
    return readPageType(reader)
  }
  fun writePageType(writer: JsonWriter, pageType: PageType?) {
    if (pageType == null) {
      writer.nullValue()
      return
    }
    writer.value(pageType.label)
  }

  fun readPageType(reader: JsonReader?): PageType {
    // nextNull consumes the null token so that the stream advances past it. Both JSON null and a
    // null reader give PageType.None instead of null.
    if ((reader?.peek() ?: return PageType.None) == JsonToken.NULL) {
      reader.nextNull()
      return PageType.None
    }
    val pageType = reader.nextString()
    return PageType.fromLabel(pageType)
  }
}
