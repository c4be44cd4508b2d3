/*
 * Declares three router Page objects, each built with identical arguments.
 */
package com.aldenor.android.gallery

import com.aldenor.android.common.router.Page

object GalleryPages {
    val primaryPage = Page("gallery", true)
    val secondaryPage = Page("gallery", true)
    val tertiaryPage = Page("gallery", true)

}
