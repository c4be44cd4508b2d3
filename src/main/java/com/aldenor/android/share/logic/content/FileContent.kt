/*
 * Describes a file to share, with an optional title, description and preview file. Its uri field
 * holds a File, not a Uri.
 */
package com.aldenor.android.share.logic.content

import com.aldenor.android.share.logic.ShareContentDefaults
import java.io.File

class FileContent(
        val uri: File,
        val title: String? = null,
        val desc: String? = null,
        val preview: File? = null
) : ShareContentDefaults
