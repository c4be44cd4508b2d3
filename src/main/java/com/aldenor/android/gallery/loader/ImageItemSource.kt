/*
 * Queries external MediaStore images for one bucket, or every bucket when albumId is "-1", and
 * hands a subscriber one list of ImageItem objects, newest-modified first, then completion. Rows
 * whose file is missing or empty are skipped, and a row that fails to read is logged and dropped.
 * A failure of the query as a whole goes to the observer as onError instead of the list.
 */
package com.aldenor.android.gallery.loader

import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.gallery.entity.GalleryItem
import com.aldenor.android.gallery.entity.ImageItem
import io.reactivex.v
import java.io.File

internal class ImageItemSource(private val albumId: String, private val addTime: Long) : BaseMediaLoader() {
    companion object {
        /**
         * The loop reads each of these columns by name, so any column read there has to be listed
         * here.
         */
        private val projection = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns._ID)
    }

    override fun subscribeActual(observer: v<in ArrayList<GalleryItem>>?) {
        try {
            val contentUrl = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val resolver = AppContextHolder.getApplication().contentResolver
            // "-1" selects every bucket
            val cursor = if (albumId == "-1") {
                // The "-1" is also bound to BUCKET_ID != ?, so rows from every bucket id other
                // than "-1" match; both branches drop rows whose recorded SIZE is zero or less.
                resolver.query(contentUrl,
                        projection,
                        MediaStore.Images.ImageColumns.BUCKET_ID + " !=?" + " AND " + MediaStore.MediaColumns.SIZE + ">0",
                        arrayOf(albumId),
                        MediaStore.MediaColumns.DATE_MODIFIED + " desc")

            } else {
                resolver.query(contentUrl,
                        projection,
                        MediaStore.Images.ImageColumns.BUCKET_ID + "=?" + " AND " + MediaStore.MediaColumns.SIZE + ">0",
                        arrayOf(albumId),
                        MediaStore.MediaColumns.DATE_MODIFIED + " desc")
            }
            val photos = ArrayList<GalleryItem>()

            // use closes the cursor when the loop ends or throws; a null cursor gives an empty
            // list, not an error.
            cursor?.use {
                while (it.moveToNext()) {
                    try {
                        val name = getString(it, MediaStore.MediaColumns.DISPLAY_NAME)
                        val path = getString(it, MediaStore.MediaColumns.DATA)
                        val file = File(path)
                        // The MediaStore row can disagree with the disk, so a row is kept only if
                        // the file at DATA exists and is non-empty; a photo deleted while its row
                        // remains is skipped.
                        if (!file.exists() || file.length() <= 0) {
                            continue
                        }
                        val size = getLong(it, MediaStore.MediaColumns.SIZE)
                        val width = getInt(it, MediaStore.MediaColumns.WIDTH)
                        val height = getInt(it, MediaStore.MediaColumns.HEIGHT)
                        val mimeType = getString(it, MediaStore.MediaColumns.MIME_TYPE)
                        val dateAdded = getLong(it, MediaStore.MediaColumns.DATE_ADDED)
                        val id = getInt(it, MediaStore.MediaColumns._ID)

                        val photo = ImageItem()
                        photo.name = name
                        // The item gets a file Uri built from the path, not the content Uri of the
                        // row.
                        photo.uri = Uri.fromFile(file)
                        photo.size = size
                        photo.width = width
                        photo.height = height
                        photo.mimeType = mimeType
                        photo.dateAdded = dateAdded
                        photo.id = id
                        photos.add(photo)
                    } catch (e: Throwable) {
                        Log.d(TAG, "load_image_item_error", e)
                    }
                }
            }
            // An exception thrown from onNext or onComplete is caught below and handed to the same
            // observer's onError.
            observer?.onNext(photos)
            observer?.onComplete()
        } catch (e: Throwable) {
            observer?.let {
                try {
                    it.onError(e)
                } catch (e: Throwable) {
                    io.reactivex.exceptions.a.b(e)
                    io.reactivex.e.a.a(e)
                }
            }
        }
    }
}
