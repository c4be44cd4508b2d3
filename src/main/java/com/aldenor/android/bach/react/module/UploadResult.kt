/*
 * Mutable outcome of an upload; statusCode stays 0 until set.
 */
package com.aldenor.android.bach.react.module

import com.facebook.react.bridge.WritableMap

internal class UploadResult {
    var statusCode: Int = 0
    var body: String? = null
    var headers: WritableMap? = null
    var exception: Exception? = null
}
