package com.aldenor.android.gallery.entity

import android.net.Uri

/** One picked medium, known by its uri. */
data class GalleryItem(val uri: Uri)
