/*
 * Describes device media as mutable items whose equality and hash use only uri, so an image and a
 * video that share one uri are equal.
 */
package com.aldenor.android.gallery.entity

import android.net.Uri

/** One medium of the device, known by its uri (two items with one uri are the same pick). */
open class GalleryItem(var uri: Uri = Uri.EMPTY) {
    var name: String = ""
    var size: Long = 0
    var width: Int = 0
    var height: Int = 0
    var mimeType: String = ""
    var dateAdded: Long = 0
    var id: Int = 0

    /**
     * Changing uri while the item is in a hash set, or is a map key, breaks its lookup.
     */
    override fun equals(other: Any?): Boolean = other is GalleryItem && other.uri == uri

    override fun hashCode(): Int = uri.hashCode()
}

class ImageItem : GalleryItem()

/** A video or a song: it also has a length and an artist. */
open class MediaItem : GalleryItem() {
    var duration: Long = 0
    var artist: String = ""
}

class VideoItem : MediaItem()
