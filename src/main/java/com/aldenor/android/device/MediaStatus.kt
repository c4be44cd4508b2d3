/*
 * Integer download-state codes 0 to 4, held as compile-time constants; the class itself has no
 * instance fields.
 */
package com.aldenor.android.device

import java.io.Serializable

class MediaStatus: Serializable{
    companion object {
        const val None = 0//未下载

        const val PENDING = 1//等待下载
        const val PROGRESSING = 2//下载中
        const val COMPLETED = 3//下载完成
        const val FAILED = 4//下载失败
    }
}
