/*
 * Opens the image gallery for a JS caller and answers it later with Base64-encoded images or an
 * error code. launchImageLibrary stores the caller's callback and starts the picker from the host
 * Activity or Fragment. onActivityResult, once called with the picker result, either rejects or
 * hands the selected items to ImageEncoder off the main thread. Only one callback is held at a
 * time, so a new launch replaces the pending one. Every reply carries the gallery id as
 * "request_id", and reject also releases the gallery.
 */
package com.aldenor.android.bach.react

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.gallery.GalleryConfig
import com.aldenor.android.gallery.MediaType
import com.aldenor.android.gallery.entity.GalleryItem
import com.bytedance.common.utility.f
import com.bytedance.react.plugin.BridgePlugin
import com.bytedance.react.plugin.PluginCallbackContext
import com.bytedance.react.plugin.PluginResult
import com.bytedance.react.plugin.annotation.JSBridgeMethod
import com.bytedance.react.plugin.annotation.RNBridgeMethod
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

/**
 * host is checked at launch time; anything other than an Activity or Fragment fails with
 * CODE_OPEN_FAIL.
 */
class GalleryBridge(val host: Any) : BridgePlugin() {
    companion object {
        /** 相册返回码：成功 */
        private const val CODE_OK = 200

        /** 相册返回码：取消 */
        private const val CODE_CANCEL = 100010

        /** 相册返回码：没有权限 */
        private const val CODE_PERMISSION_DENIED = 100020

        /** 相册返回码：打开相册失败 */
        private const val CODE_OPEN_FAIL = 100030

        private const val IMAGE_PICKER_REQUEST = 1001
        private const val TAG = "GalleryBridge"

        // argument key
        private const val ARGUMENT_LIMIT = "limit"
        private const val ARGUMENT_REQUEST_ID = "request_id"

        // output key
        private const val OUTPUT_CODE = "code"
        private const val OUTPUT_MESSAGE = "message"
        private const val OUTPUT_DATA = "data"
        private const val OUTPUT_REQUEST_ID = "request_id"
    }

    /**
     * Set by launchImageLibrary and read by reject and resolve; no reply is sent while it is null.
     */
    private var jsBridgeCallback: PluginCallbackContext? = null
    /**
     * Kept between launches so the same request id can reuse it; released and cleared by reject or
     * a failed launch.
     */
    private var gallery: GalleryConfig? = null

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A null Intent is handled only as a picker cancel; any other result without data sends no
        // reply.
        if (data == null) {
            if (requestCode == IMAGE_PICKER_REQUEST && resultCode == Activity.RESULT_CANCELED) {
                reject(CODE_CANCEL, "Image picker was cancelled")
            }
            return
        }

        // Results for other request codes are ignored, and so are result codes other than OK and
        // CANCELED.
        if (requestCode == IMAGE_PICKER_REQUEST) {
            if (resultCode == Activity.RESULT_CANCELED) {
                reject(CODE_CANCEL, "Image picker was cancelled")
            } else if (resultCode == Activity.RESULT_OK) {
                val images = GalleryConfig.fromIntent(data)
                if (images.selectedItems.isEmpty()) {
                    reject(CODE_OPEN_FAIL, "No image data found")
                } else {
                    resolve(images.selectedItems)
                }
            }
        }
    }

    /**
     * RN 调用 往外抛消息
     */
    @JSBridgeMethod(value = "launchImageLibrary", privilege = "public")
    @RNBridgeMethod("launchImageLibrary")
    fun launchImageLibrary(options: JSONObject, callback: PluginCallbackContext) {
        this.jsBridgeCallback = callback
        // Defaults are limit 1 and request id -1 when the keys are absent.
        val limit = if (options.has(ARGUMENT_LIMIT)) {
            options.getInt(ARGUMENT_LIMIT)
        } else {
            1
        }
        val requestId = if (options.has(ARGUMENT_REQUEST_ID)) {
            options.getInt(ARGUMENT_REQUEST_ID)
        } else {
            -1
        }
        try {
            // A gallery is reused only when the caller passes its id; e.g. a stored galleryId of 5
            // and request id -1 releases it and builds a new one.
            if (gallery != null && requestId != gallery?.galleryId) {
                gallery?.release()
                gallery = null
            }
            if (gallery == null) {
                gallery = GalleryConfig.Builder()
                        .setMaxCount(limit)
                        .setMediaType(MediaType.PICTURE)
                        .build()
            }
            when (host) {
                is Activity -> gallery?.startGalleryNoCamera(host, IMAGE_PICKER_REQUEST)
                is Fragment -> gallery?.startGalleryFromFragment(host, IMAGE_PICKER_REQUEST)
                else -> throw IllegalStateException("host must be a activity or fragment")
            }
        } catch (e: Exception) {
            // reject also releases and clears gallery, so here request_id is reported as 0.
            // Clearing the callback after reject stops a later result from answering the failed
            // call.
            gallery?.release()
            gallery = null
            reject(CODE_OPEN_FAIL, e.localizedMessage)
            jsBridgeCallback = null
        }
    }

    private fun reject(code: Int, message: String) {
        val pluginResult = PluginResult()
        f.b(TAG, "appInfo url: $message")
        pluginResult.setResultCode(0)
        pluginResult.put(OUTPUT_CODE, code)
        pluginResult.put(OUTPUT_MESSAGE, message)
        pluginResult.put(OUTPUT_REQUEST_ID, gallery?.galleryId ?: 0)
        // Released after request_id is read, so the reply still carries the current id.
        gallery?.release()
        gallery = null
        jsBridgeCallback?.sendPluginResult(pluginResult)
    }

    private fun resolve(images: List<GalleryItem>) {
        // ImageEncoder runs on the io scheduler; the last observeOn puts the reply on the main
        // thread. Encoding failures become CODE_OPEN_FAIL rejects.
        Observable.fromCallable(ImageEncoder(images))
                .subscribeOn(Schedulers.io())
                .observeOn(ThreadPools.limitScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val pluginResult = PluginResult()
                    pluginResult.setResultCode(1)
                    pluginResult.put(OUTPUT_CODE, CODE_OK)
                    pluginResult.put(OUTPUT_MESSAGE, "success")
                    // gallery is not released on success, so its id is still available here.
                    pluginResult.put(OUTPUT_REQUEST_ID, gallery?.galleryId ?: 0)
                    pluginResult.put(OUTPUT_DATA, it)
                    jsBridgeCallback?.sendPluginResult(pluginResult)
                }, {
                    reject(CODE_OPEN_FAIL, it.localizedMessage)
                })
    }
}
