package com.aldenor.android.gallery

/** Which media the gallery lists. */
enum class MediaType { ALL, PICTURE, VIDEO, AUDIO }
