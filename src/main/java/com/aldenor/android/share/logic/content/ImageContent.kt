/*
 * Images to share as files or bitmaps, with an optional description. Both lists may be null, and
 * nothing requires either one.
 */
package com.aldenor.android.share.logic.content

import android.graphics.Bitmap
import com.aldenor.android.share.logic.ShareContentDefaults
import java.io.File

class ImageContent(
        val files: List<File>? = null,
        val bitmaps: List<Bitmap>? = null,
        val desc: String? = null
) : ShareContentDefaults
