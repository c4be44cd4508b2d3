// Stand-in for the TT uploader SDK (com.ss.ttuploader, not served): the video uploader. start() sends
// the file's bytes on a worker thread to the file upload domain with the authorization (the server
// replacement's upload endpoint), then reports progress (1) and completion (0) with the video id the
// server answered, or failure (2) when the file can't be read or the server refuses it.
package com.ss.ttuploader

class TTVideoUploader {
    private var listener: TTVideoUploaderListener? = null
    private var path: String? = null
    private var domain: String? = null
    private var authorization: String? = null

    fun setFileUploadDomain(domain: String?) { this.domain = domain }
    fun setVideoUploadDomain(domain: String?) {}
    fun setAuthorization(authorization: String?) { this.authorization = authorization }
    fun setUserKey(key: String?) {}
    fun setPathName(path: String?) { this.path = path }
    fun setListener(listener: TTVideoUploaderListener) { this.listener = listener }

    fun start() {
        Thread {
            val info = TTVideoInfo()
            val vid = TTUploadClient.send(domain, authorization, "video", path)
            if (vid == null) {
                listener?.onLog(2, -1, "upload of $path failed")
                listener?.onNotify(2, 0, info)
                return@Thread
            }
            listener?.onNotify(1, 100, info)
            info.mVideoId = vid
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
