package com.aldenor.android.gallery.entity

/** A media folder (MediaStore bucket). */
class Album(val bucketId: String)
