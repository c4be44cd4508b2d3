/*
 * Base for MediaStore loaders that emit a list of GalleryItem, giving subclasses cursor readers
 * that return a fallback value instead of throwing.
 */
package com.aldenor.android.gallery.loader

import android.database.Cursor
import com.aldenor.android.gallery.entity.GalleryItem
import io.reactivex.Observable

abstract class BaseMediaLoader : Observable<ArrayList<GalleryItem>>() {
    protected val TAG = "MediaLoader"



    /**
     * A missing column or a failed read yields an empty string, so one bad column does not cost
     * the whole row.
     */
    protected fun getString(cursor: Cursor, columnName: String) : String{
        return try {
            cursor.getString(cursor.getColumnIndexOrThrow(columnName))
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * Falls back to 0 on a missing column or a failed read, as getInt does.
     */
    protected fun getLong(cursor: Cursor, columnName: String) : Long{
        return try {
            cursor.getLong(cursor.getColumnIndexOrThrow(columnName))
        } catch (e: Throwable) {
            0
        }
    }

    protected fun getInt(cursor: Cursor, columnName: String) : Int{
        return try {
            cursor.getInt(cursor.getColumnIndexOrThrow(columnName))
        } catch (e: Throwable) {
            0
        }
    }

}
