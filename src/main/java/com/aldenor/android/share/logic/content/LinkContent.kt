/*
 * Open so ItemLink can extend it. Holds the uri and optional text to share.
 */
package com.aldenor.android.share.logic.content

import android.net.Uri
import com.aldenor.android.share.logic.ShareContentDefaults

open class LinkContent(
    val uri: Uri,
    val text: String?
) : ShareContentDefaults
