/*
 * Maps Page to and from a bare JSON string for Gson. The page name is written unchanged, and a
 * string that is read is wrapped with the Page constructor. A null Page writes JSON null, while
 * JSON null or a null reader reads back as Page.empty() rather than null.
 */
package com.aldenor.android.analyse.adapters

import com.aldenor.android.common.router.Page
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException

/**
 * Adapter to make sure of compatibility with custom type Page
 */
class PageAdapter : TypeAdapter<Page>() {
  @Throws(IOException::class)
  override fun write(writer: JsonWriter, page: Page?) {
    writePage(writer, page)
  }

  @Throws(IOException::class)
  override fun read(reader: JsonReader): Page {
    return readPage(reader)
  }
  fun writePage(writer: JsonWriter, page: Page?) {
    if (page == null) {
      writer.nullValue()
      return
    }
    writer.value(page.name)
  }

  fun readPage(reader: JsonReader?): Page {
    if ((reader?.peek() ?: return Page.empty()) == JsonToken.NULL) {
      reader.nextNull()
      return Page.empty()
    }
    val page = reader.nextString()
    return Page(page)
  }
}
