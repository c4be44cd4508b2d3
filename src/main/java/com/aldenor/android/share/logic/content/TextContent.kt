/*
 * Plain text to share. text must be assigned before a handler reads it, or the lateinit access
 * throws.
 */
package com.aldenor.android.share.logic.content

import com.aldenor.android.share.logic.ShareContentDefaults

class TextContent : ShareContentDefaults {
    lateinit var text: String
}
