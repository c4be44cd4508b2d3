/*
 * Loads media albums (buckets) from the MediaStore as an Observable that emits one list and
 * completes, or signals the error. For a single media type it runs one grouped query. For any
 * other type it runs the video, image and audio queries, merges buckets by id and puts one
 * combined All entry first. Each query method puts an All entry at index 0 whose count sums the
 * buckets it read, and the merge step relies on that position. The work runs synchronously on the
 * subscribing thread.
 */
package com.aldenor.android.gallery.loader

import android.provider.MediaStore
import android.util.Log
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.gallery.GalleryConfig
import com.aldenor.android.gallery.MediaType
import com.aldenor.android.gallery.entity.Album
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.exceptions.Exceptions
import io.reactivex.plugins.RxJavaPlugins

class AlbumLoader(private val gallery: GalleryConfig) : Observable<List<Album>>() {

    override fun subscribeActual(observer: Observer<in List<Album>>?) {
        try {
            val albums = when (gallery.mediaType) {
                MediaType.VIDEO -> queryVideoAlbums(gallery)
                MediaType.PICTURE -> queryImageAlbums(gallery)
                MediaType.AUDIO -> queryAudioAlbums(gallery)
                else -> {
                    val map = HashMap<String, Album>()
                    val videoAlbums = queryVideoAlbums(gallery)
                    val imageAlbums = queryImageAlbums(gallery)
                    val audioAlbums = queryAudioAlbums(gallery)
                    // Each list starts with its own All entry, so first() gives that query's
                    // total: totals of 3 videos, 5 images and 2 audio files give an All count of
                    // 10.
                    val size = videoAlbums.first().count + imageAlbums.first().count + audioAlbums.first().count

                    val lists = arrayOf(videoAlbums, imageAlbums, audioAlbums)
                    for (list in lists) {
                        for (album in list) {
                            // Skips each query's own All entry so that only the combined one built
                            // below is emitted.
                            if (album.bucketId == "-1")
                                continue
                            // The first Album seen for a bucket is stored and then changed in
                            // place by later matches, so a bucket with 4 images and 1 video ends
                            // with count 5.
                            var mAlbum = map[album.bucketId]
                            if (mAlbum == null) {
                                mAlbum = album
                            } else {
                                // A bucket found in several queries accumulates the counts of
                                // every query that listed it.
                                mAlbum.count += album.count
                            }
                            map[album.bucketId] = mAlbum
                        }
                    }
                    val list: ArrayList<Album> = ArrayList()
                    list.add(Album("-1", "-1", "All", size))
                    // HashMap values come in no defined order, so merged buckets lose the date
                    // ordering of the single-type queries.
                    list.addAll(map.values)
                    list
                }
            }

            observer?.onNext(albums)
            observer?.onComplete()
        } catch (e: Throwable) {
            // If onError itself throws, fatal errors are rethrown and all others go to the global
            // RxJava error handler, because the observer can no longer be told.
            observer?.apply {
                try {
                    onError(e)
                } catch (inner: Throwable) {
                    Exceptions.throwIfFatal(inner)
                    RxJavaPlugins.onError(inner)
                }
            }
        }
    }


    private fun queryImageAlbums(gallery: GalleryConfig): List<Album> {
        val uris = arrayOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        val albumList: ArrayList<Album> = ArrayList()
        var size = 0L
        for (uri in uris) {
            // The unbalanced parentheses in the selection splice a GROUP BY on bucket id into the
            // query, so each row stands for one bucket and the COUNT(*) column holds its number of
            // items, newest first.
            val cursor = AppContextHolder.getApp().contentResolver.query(uri, PROJECTION,
                    "${MediaStore.Files.FileColumns.SIZE}>0) GROUP BY (${MediaStore.Images.ImageColumns.BUCKET_ID}", arrayOf(), "${MediaStore.Files.FileColumns.DATE_ADDED} desc")
            Log.d("Gallery", "Album Cursor count:" + cursor?.count)
            cursor?.use {
                while (it.moveToNext()) {
                    try {
                        val album = Album.CREATOR.fromCursor(it)
                        // Buckets with no items are left out of both the list and the total.
                        if (album.count == 0L)
                            continue
                        size += album.count
                        albumList.add(album)
                    } catch (e: Throwable) {
                        Log.d("Gallery", "load_image_album_error", e)
                    }
                }
            }
        }
        // Inserted after the loop so that the All total covers every bucket read.
        albumList.add(0, Album("-1", "-1", "All", size))
        return albumList
    }

    private fun queryAudioAlbums(gallery: GalleryConfig): List<Album> {
        val uris = arrayOf(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        // Only items whose duration lies in the range [min, max) are counted, and the bounds are
        // passed as string selection arguments.
        val minDuration = gallery.getMotionMinDuration().toString()
        val maxDuration = gallery.getMotionMaxDuration().toString()
        val albumList: ArrayList<Album> = ArrayList()
        var size = 0L
        for (uri in uris) {
            // Same grouping as the image query plus the duration range, but buckets with a zero
            // count are kept here.
            val cursor = AppContextHolder.getApp().contentResolver.query(uri, PROJECTION,
                    " ${MediaStore.Video.Media.DURATION} >=? AND  ${MediaStore.Video.Media.DURATION} <? AND ${MediaStore.Files.FileColumns.SIZE}>0) GROUP BY (${MediaStore.Images.ImageColumns.BUCKET_ID}", arrayOf(minDuration, maxDuration), "${MediaStore.Files.FileColumns.DATE_ADDED} desc")
            cursor?.use {
                while (it.moveToNext()) {
                    try {
                        val album = Album.CREATOR.fromCursor(it)
                        size += album.count
                        albumList.add(album)
                    } catch (e: Throwable) {
                        Log.d("Gallery", "load_audio_album_error", e)
                    }
                }
            }
        }
        albumList.add(0, Album("-1", "-1", "All", size))
        return albumList
    }

    private fun queryVideoAlbums(gallery: GalleryConfig): List<Album> {
        val uris = arrayOf(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        val minDuration = gallery.getMotionMinDuration().toString()
        val maxDuration = gallery.getMotionMaxDuration().toString()
        val albumList: ArrayList<Album> = ArrayList()
        var size = 0L
        for (uri in uris) {
            // Video albums use the same duration window as audio, so one config bounds both.
            val cursor = AppContextHolder.getApp().contentResolver.query(uri, PROJECTION,
                    " ${MediaStore.Video.Media.DURATION} >=? AND  ${MediaStore.Video.Media.DURATION} <? AND ${MediaStore.Files.FileColumns.SIZE}>0) GROUP BY (${MediaStore.Images.ImageColumns.BUCKET_ID}", arrayOf(minDuration, maxDuration), "${MediaStore.Files.FileColumns.DATE_ADDED} desc")
            cursor?.use {
                while (it.moveToNext()) {
                    try {
                        val album = Album.CREATOR.fromCursor(it)
                        size += album.count
                        albumList.add(album)
                    } catch (e: Throwable) {
                        Log.d("Gallery", "load_audio_album_error", e)
                    }
                }
            }
        }
        albumList.add(0, Album("-1", "-1", "All", size))
        return albumList
    }

    companion object {
        /**
         * COUNT(*) AS count only means a per-bucket total because of the GROUP BY spliced into
         * each selection.
         */
        private val PROJECTION = arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Files.FileColumns.DATA, "COUNT(*) AS count")
    }
}
