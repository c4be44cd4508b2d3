/*
 * An ImageView whose only addition is a crop Style enum with a single shape, RECTANGLE.
 */
package com.aldenor.android.gallery.widget

import android.content.Context
import android.widget.ImageView

/** Shows the picture being cropped; Style is the crop frame's shape. */
class CropImageView(context: Context) : ImageView(context) {
    enum class Style { RECTANGLE }
}
