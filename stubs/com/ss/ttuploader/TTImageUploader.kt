// Stand-in for the TT uploader SDK (com.ss.ttuploader, not served): the image uploader. start() sends
// the file's bytes on a worker thread to the file upload domain with the authorization (the server
// replacement's upload endpoint), then reports progress (1) and completion (3) with the image uri the
// server answered, or failure (2) when the file can't be read or the server refuses it.
package com.ss.ttuploader

import com.google.gson.JsonParser
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class TTImageUploader {
    private var listener: TTImageUploaderListener? = null
    private var paths: Array<String?> = emptyArray()
    private var domain: String? = null
    private var authorization: String? = null

    fun setFileUploadDomain(domain: String?) { this.domain = domain }
    fun setImageUploadDomain(domain: String?) {}
    fun setAuthorization(authorization: String?) { this.authorization = authorization }
    fun setUserKey(key: String?) {}
    fun setFilePath(count: Int, paths: Array<String?>) { this.paths = paths.copyOf(count) }
    fun setListener(listener: TTImageUploaderListener) { this.listener = listener }

    fun start() {
        Thread {
            val info = TTImageInfo()
            val uri = TTUploadClient.send(domain, authorization, "image", paths.firstOrNull())
            if (uri == null) {
                listener?.onNotify(2, 0, info)
                return@Thread
            }
            listener?.onNotify(1, 100, info)
            info.mImageUri = uri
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

/** Sends a file's bytes to http://domain/tos/v1/upload?kind=… with the authorization; the uri answered, or null. */
internal object TTUploadClient {
    fun send(domain: String?, authorization: String?, kind: String, path: String?): String? = try {
        val bytes = File(path!!).readBytes()
        val connection = URL("http://$domain/tos/v1/upload?kind=$kind").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Authorization", authorization.orEmpty())
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            connection.outputStream.use { it.write(bytes) }
            if (connection.responseCode != 200) null
            else JsonParser.parseString(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }).asJsonObject
                .takeIf { it.get("status_code")?.asInt == 0 }?.get("uri")?.asString
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        null
    }
}
