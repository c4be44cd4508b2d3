/*
 * Models one media folder row, built from a bucket query's cursor by CREATOR.fromCursor; columns
 * are found by name, so their order in the query doesn't matter.
 */
package com.aldenor.android.gallery.entity

import android.content.Context
import android.database.Cursor

/** A media folder (MediaStore bucket): its id, a cover file, its name and how many media it holds. */
class Album(val id: String, val bucketId: String, val name: String, var count: Long, val coverPath: String = "") {
    /**
     * True when no cover path was given, because both the constructor default and a null _data
     * column leave it empty.
     */
    val hasNoCover: Boolean
        get() = coverPath.isEmpty()

    fun getDisplayName(context: Context): String = name

    object CREATOR {
        /** One row of the bucket query: _id, bucket_id, bucket_display_name, _data, count. */
        fun fromCursor(cursor: Cursor): Album = Album(
            cursor.getString(cursor.getColumnIndexOrThrow("_id")),
            cursor.getString(cursor.getColumnIndexOrThrow("bucket_id")),
            cursor.getString(cursor.getColumnIndexOrThrow("bucket_display_name")) ?: "",
            cursor.getLong(cursor.getColumnIndexOrThrow("count")),
            cursor.getString(cursor.getColumnIndexOrThrow("_data")) ?: "")
    }
}
