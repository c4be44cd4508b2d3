/*
 * Turns a Uri into a file path: when its scheme equals the stored scheme value, the DATA column of
 * the first row the ContentResolver returns for it is read; any other Uri gives its own path
 * component.
 */
package com.aldenor.android.gallery.capture

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

/**
 * Resolves the file path behind a Uri.
 */
object UriPathResolver {
    private val TAG = UriPathResolver::class.java.simpleName
    private const val maxSize = 1600
    private var scheme: String = "content"

    fun resolvePath(resolver: ContentResolver, uri: Uri?): String? {
        if (uri == null) {
            return null
        }
        var path: String?
        // content Uris are looked up through the resolver
        if (scheme == uri.scheme) {
            var cursor: Cursor? = null
            try {
                cursor = resolver.query(uri, arrayOf(MediaStore.Images.ImageColumns.DATA), null, null, null)
                // A null cursor or an empty result gives null instead of an error, and the finally
                // block closes the cursor even when reading throws.
                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA))

                } else {
                    path = null
                }
            } finally {
                cursor?.close()
            }
        } else {
            path = uri.path
        }
        return path
    }
}
