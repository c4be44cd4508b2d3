/*
 * Mutable holder for one upload request: the target URL, method, headers, form fields, file
 * entries and name. It also holds optional listeners for start, progress and completion. Every
 * field starts as null.
 */
package com.aldenor.android.bach.react.module

import com.facebook.react.bridge.ReadableMap
import java.net.URL
import java.util.ArrayList

internal class UploadParams {
    var src: URL? = null
    var headers: ReadableMap? = null
    var fields: ReadableMap? = null
    var files: ArrayList<ReadableMap>? = null
    var method: String? = null
    var name: String? = null
    var onUploadComplete: OnUploadComplete? = null
    var onUploadBegin: OnUploadBegin? = null
    var onUploadProgress: OnUploadProgress? = null

    interface OnUploadComplete {
        fun onUploadComplete(res: UploadResult)
    }

    interface OnUploadBegin {
        fun onUploadBegin()
    }

    interface OnUploadProgress {
        fun onUploadProgress(totalBytesExpectedToSend: Int, totalBytesSent: Int)
    }
}
