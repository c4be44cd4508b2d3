/*
 * Loads the audio files of one album, or of all albums, from the MediaStore and emits them as
 * MediaItem objects in one list before completing. Rows are filtered by the configured duration
 * window and a non-zero size and ordered by most recent modification. Each file is checked on disk
 * before it is kept. Column reads go through the lenient helpers of BaseMediaLoader, so a missing
 * column gives an empty or zero field rather than a lost row. The query runs synchronously on the
 * subscribing thread.
 */
package com.aldenor.android.gallery.loader

import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.gallery.GalleryConfig
import com.aldenor.android.gallery.entity.GalleryItem
import com.aldenor.android.gallery.entity.MediaItem
import io.reactivex.Observer
import io.reactivex.exceptions.Exceptions
import io.reactivex.plugins.RxJavaPlugins
import java.io.File

class MediaItemLoader(private val albumId: String,
                      private val timestamp: Long,
                      private val gallery: GalleryConfig) : BaseMediaLoader() {

    override fun subscribeActual(observer: Observer<in ArrayList<GalleryItem>>?) {
        try {

            // Always queries the audio table, whatever media type the config holds.
            val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

            val contentResolver = AppContextHolder.getApp().contentResolver
            val minDuration = gallery.getMotionMinDuration().toString()
            val maxDuration = gallery.getMotionMaxDuration().toString()

            // The id "-1", used by the All album entry, selects every album: the same argument is
            // bound to a not-equal test, so only the album filter differs between the two
            // branches.
            val selection: String = if (albumId == "-1") {
                " ${MediaStore.Audio.Media.ALBUM_ID} !=? AND " +
                        " ${MediaStore.Audio.Media.DURATION} >= ? AND " +
                        " ${MediaStore.Audio.Media.DURATION} < ? AND ${MediaStore.Files.FileColumns.SIZE}>0"
            } else {
                " ${MediaStore.Audio.Media.ALBUM_ID} =? AND " +
                        " ${MediaStore.Audio.Media.DURATION} >= ? AND " +
                        " ${MediaStore.Audio.Media.DURATION} < ? AND ${MediaStore.Files.FileColumns.SIZE}>0"
            }
            // Arguments bind in order: album id, minimum duration, maximum duration. A duration
            // exactly equal to the maximum is excluded.
            val cursor = contentResolver.query(uri,
                    PROJECTION,
                    selection, arrayOf(albumId, minDuration, maxDuration), "${MediaStore.Video.Media.DATE_MODIFIED} desc")

            val list = ArrayList<GalleryItem>()
            cursor?.use {
                while (it.moveToNext()) {
                    try {
                        val name = getString(it, MediaStore.MediaColumns.DISPLAY_NAME)
                        val path = getString(it, MediaStore.MediaColumns.DATA)
                        val file = File(path)
                        // Rows whose file is missing or empty on disk are skipped, even though the
                        // query already asked for a positive size.
                        if (!file.exists() || file.length() <= 0)
                            continue
                        val size = getLong(it, MediaStore.MediaColumns.SIZE)
                        // Any of these reads that fails becomes 0 or an empty string instead of
                        // skipping the row.
                        val width = getInt(it, MediaStore.MediaColumns.WIDTH)
                        val height = getInt(it, MediaStore.MediaColumns.HEIGHT)
                        val mimeType = getString(it, MediaStore.MediaColumns.MIME_TYPE)
                        val dateAdded = getLong(it, MediaStore.MediaColumns.DATE_ADDED)
                        val duration = getLong(it, MediaStore.Audio.Media.DURATION)
                        val artist = getString(it, MediaStore.Audio.Media.ARTIST)
                        val id = getInt(it, MediaStore.MediaColumns._ID)

                        val item = MediaItem()
                        item.name = name
                        // The uri is built from the file path, not from the content id read below.
                        item.uri = Uri.fromFile(file)
                        item.size = size
                        item.width = width
                        item.height = height
                        item.mimeType = mimeType
                        item.dateAdded = dateAdded
                        item.duration = duration
                        item.artist = artist
                        item.id = id

                        list.add(item)
                    } catch (e: Throwable) {
                        Log.d(TAG, "load_audio_item_error", e)
                    }
                }
            }
            // Emits the whole list once, and it may be empty when no rows match or the cursor is
            // null.
            observer?.onNext(list)
        } catch (e: Throwable) {
            observer?.apply {
                try {
                    onError(e)
                } catch (inner: Throwable) {
                    Exceptions.throwIfFatal(inner)
                    RxJavaPlugins.onError(inner)
                }
            }
            return
        }
        // Reached only when no error was signalled, so observers see one terminal event.
        observer?.onComplete()
    }

    companion object {

        /**
         * Must include every column read in the loop, and DATA supplies the file path that is
         * checked on disk.
         */
        private val PROJECTION = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns._ID)
    }
}
