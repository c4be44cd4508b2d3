/*
 * Holds one image-load measurement: duration and fileSize are fixed at construction, while url,
 * view size, view id and statusCode (default OTHER, -1) are set before
 * ImageMonitorUtil.reportImageLoad reads them.
 */
package com.aldenor.android.common.monitor

class ImageMonitorRecord(
    val duration: Long,
    val fileSize: Long = -1) {

    var statusCode = ImageMonitorUtil.StatusCode.OTHER.value

    var url: String = ""

    var viewWidth = -1

    var viewHeight = -1

    private var tag: String = ""

    var viewId: String = ""

    /**
     * Equality and hashCode use only duration and fileSize, so records for different urls can be
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is ImageMonitorRecord -> duration == other.duration && fileSize == other.fileSize
            else -> false
        }
    }

    override fun hashCode(): Int {
        return 31 * duration.hashCode() + fileSize.hashCode()
    }

    override fun toString(): String {
        return "ImageMonitorParams(duration=$duration, fileSize=$fileSize)"
    }
}
