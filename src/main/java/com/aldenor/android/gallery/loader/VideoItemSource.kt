/*
 * Queries external MediaStore videos for one bucket, or every bucket when albumId is "-1", keeps
 * those whose duration lies within the range from the GalleryConfig, and hands a subscriber one
 * list of VideoItem objects, newest-added first, then completion. Rows whose file is missing or
 * empty are skipped, and a row that fails to read is logged and dropped. A failure of the whole
 * query goes to the observer as onError, and the method returns without completing.
 */
package com.aldenor.android.gallery.loader

import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.gallery.GalleryConfig
import com.aldenor.android.gallery.entity.GalleryItem
import com.aldenor.android.gallery.entity.VideoItem
import io.reactivex.v
import java.io.File

internal class VideoItemSource(private val albumId: String, private val addTime: Long, private val gallery: GalleryConfig) : BaseMediaLoader() {
    companion object {
        private val projection = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.Video.VideoColumns.DURATION,
                MediaStore.Video.VideoColumns.ARTIST,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns._ID)
    }

    override fun subscribeActual(observer: v<in ArrayList<GalleryItem>>?) {
        try {
            val contentUrl = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val resolver = AppContextHolder.getApplication().contentResolver
            // The bounds come from the config's minFileSize and maxFileSize but are compared with
            // DURATION, which MediaStore gives in milliseconds; the range is half-open, so with
            // 3000 and 60000 a 3000 ms clip is kept and a 60000 ms clip dropped.
            val minSize = gallery.minFileSize.toString()
            val maxSize = gallery.maxFileSize.toString()
            // "-1" selects every bucket
            val cursor = if (albumId == "-1") {
                // The three arguments fill the placeholders in order: bucket id, lower bound,
                // upper bound; here the bucket test is !=, so rows from every bucket id other than
                // "-1" match, and rows whose SIZE is zero or less are dropped in both branches.
                resolver.query(contentUrl,
                        projection,
                        MediaStore.Video.VideoColumns.BUCKET_ID + " !=?" + " AND "
                                + MediaStore.Video.VideoColumns.DURATION + " >=?" + " AND "
                                + MediaStore.Video.VideoColumns.DURATION + " <?" + " AND "
                                + MediaStore.MediaColumns.SIZE + ">0",
                        arrayOf(albumId, minSize, maxSize),
                        MediaStore.MediaColumns.DATE_ADDED + " desc")
            } else {
                resolver.query(contentUrl,
                        projection,
                        MediaStore.Video.VideoColumns.BUCKET_ID + " =?" + " AND "
                                + MediaStore.Video.VideoColumns.DURATION + " >=?" + " AND "
                                + MediaStore.Video.VideoColumns.DURATION + " <?" + " AND "
                                + MediaStore.MediaColumns.SIZE + "> 0",
                        arrayOf(albumId, minSize, maxSize),
                        MediaStore.MediaColumns.DATE_ADDED + " desc")
            }
            val videos = ArrayList<GalleryItem>()

            // use closes the cursor when the loop ends or throws; a null cursor gives an empty
            // list.
            cursor?.use {
                while (it.moveToNext()) {
                    try {
                        val name = getString(it, MediaStore.MediaColumns.DISPLAY_NAME)
                        val path = getString(it, MediaStore.MediaColumns.DATA)
                        val file = File(path)
                        // A row is kept only if the file at DATA exists and is non-empty, since
                        // the MediaStore row can outlive the file.
                        if (!file.exists() || file.length() <= 0) {
                            continue
                        }
                        val size = getLong(it, MediaStore.MediaColumns.SIZE)
                        val width = getInt(it, MediaStore.MediaColumns.WIDTH)
                        val height = getInt(it, MediaStore.MediaColumns.HEIGHT)
                        val mimeType = getString(it, MediaStore.MediaColumns.MIME_TYPE)
                        val dateAdded = getLong(it, MediaStore.MediaColumns.DATE_ADDED)
                        val duration = getLong(it, MediaStore.Video.VideoColumns.DURATION)
                        val artist = getString(it, MediaStore.Video.VideoColumns.ARTIST)
                        val id = getInt(it, MediaStore.MediaColumns._ID)

                        val video = VideoItem()
                        video.name = name
                        // As in the image source, the item carries a file Uri built from the path
                        // rather than the row's content Uri.
                        video.uri = Uri.fromFile(file)
                        video.size = size
                        video.width = width
                        video.height = height
                        video.mimeType = mimeType
                        video.dateAdded = dateAdded
                        video.duration = duration
                        video.artist = artist
                        video.id = id
                        videos.add(video)
                    } catch (e: Throwable) {
                        Log.d(TAG, "load_video_item_error", e)
                    }
                }
            }
            // onNext sits inside the try, so an exception thrown by it is caught and reported
            // through the same observer's onError.
            observer?.onNext(videos)
        } catch (e: Throwable) {
            observer?.let {
                try {
                    it.onError(e)
                } catch (e: Throwable) {
                    io.reactivex.exceptions.a.b(e)
                    io.reactivex.e.a.a(e)
                }
            }
            return
        }
        // onComplete sits outside the try block and is reached only when no error was delivered.
        observer?.onComplete()
    }
}
