// Stand-in for the TT uploader SDK (com.ss.ttuploader, not served): the video uploader. Nothing is
// sent: start() reads the file on a worker thread, reports progress (1) and then completion (0) with a
// video id made from the file's content, or failure (2) when the file can't be read.
package com.ss.ttuploader

import java.io.File

class TTVideoUploader {
    private var listener: TTVideoUploaderListener? = null
    private var path: String? = null

    fun setFileUploadDomain(domain: String?) {}
    fun setVideoUploadDomain(domain: String?) {}
    fun setAuthorization(authorization: String?) {}
    fun setUserKey(key: String?) {}
    fun setPathName(path: String?) { this.path = path }
    fun setListener(listener: TTVideoUploaderListener) { this.listener = listener }

    fun start() {
        Thread {
            val info = TTVideoInfo()
            val file = path?.let { File(it) }
            if (file == null || !file.canRead()) {
                listener?.onLog(2, -1, "cannot read $path")
                listener?.onNotify(2, 0, info)
                return@Thread
            }
            listener?.onNotify(1, 100, info)
            info.mVideoId = TTUploadIds.of(file)
            listener?.onNotify(0, 0, info)
        }.start()
    }
}

class TTVideoInfo {
    @JvmField var mVideoId: String = ""

    override fun toString() = "TTVideoInfo(mVideoId=$mVideoId)"
}

interface TTVideoUploaderListener {
    fun onNotify(what: Int, parameter: Long, info: TTVideoInfo)
    fun onLog(what: Int, code: Int, info: String?)
}
