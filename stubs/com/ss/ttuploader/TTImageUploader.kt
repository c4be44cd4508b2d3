// Stand-in for the TT uploader SDK (com.ss.ttuploader, not served): the image uploader. Nothing is
// sent: start() reads the file on a worker thread, reports progress (1) and then completion (3) with
// an image uri made from the file's content, or failure (2) when the file can't be read.
package com.ss.ttuploader

import java.io.File
import java.security.MessageDigest

class TTImageUploader {
    private var listener: TTImageUploaderListener? = null
    private var paths: Array<String?> = emptyArray()

    fun setFileUploadDomain(domain: String?) {}
    fun setImageUploadDomain(domain: String?) {}
    fun setAuthorization(authorization: String?) {}
    fun setUserKey(key: String?) {}
    fun setFilePath(count: Int, paths: Array<String?>) { this.paths = paths.copyOf(count) }
    fun setListener(listener: TTImageUploaderListener) { this.listener = listener }

    fun start() {
        Thread {
            val info = TTImageInfo()
            val file = paths.firstOrNull()?.let { File(it) }
            if (file == null || !file.canRead()) {
                listener?.onNotify(2, 0, info)
                return@Thread
            }
            listener?.onNotify(1, 100, info)
            info.mImageUri = "image/" + TTUploadIds.of(file)
            listener?.onNotify(3, 0, info)
        }.start()
    }
}

class TTImageInfo {
    @JvmField var mImageUri: String = ""
}

interface TTImageUploaderListener {
    fun onNotify(what: Int, parameter: Long, info: TTImageInfo?)
}

/** The id an uploaded file gets: the hex SHA-1 of its bytes. */
internal object TTUploadIds {
    fun of(file: File): String = MessageDigest.getInstance("SHA-1").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
}
