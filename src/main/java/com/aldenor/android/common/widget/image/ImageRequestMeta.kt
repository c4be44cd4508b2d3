/*
 * Holds an image's target URL together with its requested width and height as one immutable value.
 */
package com.aldenor.android.common.widget.image

data class ImageRequestMeta(val targetUrl: String, val targetWidth: Int, val targetHeight: Int)
