/*
 * Exposes a native image picker to React Native JavaScript under the name "Gallery". A call to
 * pickImage stores the JS callback and launches a picture-only gallery session with request code
 * 1001, reusing the session when the request id matches. The activity listener sends the result to
 * reject or resolve. Both read the shared gallery and mCallback fields and answer through a map
 * with code, message and request_id. Only one callback is held at a time, so a new pickImage call
 * replaces the one a pending result would have used.
 */
package com.aldenor.android.bach.react.module

import android.app.Activity
import android.content.Intent
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.gallery.GalleryConfig
import com.aldenor.android.gallery.MediaType
import com.aldenor.android.gallery.entity.GalleryItem
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class GalleryModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    companion object {
        /**
         * Request code passed to the gallery activity; the listener ignores results carrying any
         * other code.
         */
        private const val IMAGE_PICKER_REQUEST = 1001

        private const val CODE_OK = 200
        /**
         * Failure codes returned to JS in the "code" field, next to CODE_OK for success.
         */
        private const val CODE_CANCEL = 100010
        private const val CODE_PERMISSION_DENIED = 100020
        private const val CODE_OPEN_FAIL = 100030

        private const val OUTPUT_DATA = "data"
        private const val OUTPUT_CODE = "code"
        private const val OUTPUT_MESSAGE = "message"
        private const val OUTPUT_REQUEST_ID = "request_id"

        private const val ARGUMENT_LIMIT = "limit"
        private const val ARGUMENT_REQUEST_ID = "request_id"
    }

    private val mActivityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {

            if (requestCode == IMAGE_PICKER_REQUEST) {
                // Result codes other than cancelled or OK reach neither reject nor resolve, so the
                // callback is not invoked.
                if (resultCode == Activity.RESULT_CANCELED) {
                    reject(CODE_CANCEL, "Image picker was cancelled")
                } else if (resultCode == Activity.RESULT_OK) {
                    if (intent == null) {
                        reject(CODE_OPEN_FAIL, "No image data found")
                        return
                    }
                    val config = GalleryConfig.fromIntent(intent)
                    val images = config.selectedItems
                    if (images.isEmpty()) {
                        reject(CODE_OPEN_FAIL, "No image data found")
                        return
                    }
                    resolve(images)
                }
            }
        }
    }

    private var gallery: GalleryConfig? = null
    private var mCallback: Callback? = null

    init {
        context.addActivityEventListener(mActivityEventListener)
    }

    override fun getName(): String {
        return "Gallery"
    }

    @ReactMethod
    fun pickImage(options: ReadableMap, callback: Callback) {
        val activity = getCurrentActivity()
        mCallback = callback
        if (activity == null) {
            reject(CODE_OPEN_FAIL, "Activity doesn't exist")
            return
        }
        // Without options the picker allows 1 image and uses request id -1.
        val limit = if (options.hasKey(ARGUMENT_LIMIT)) options.getInt(ARGUMENT_LIMIT) else 1
        val requestId = if (options.hasKey(ARGUMENT_REQUEST_ID)) options.getInt(ARGUMENT_REQUEST_ID) else -1

        try {
            // Drop the previous gallery session when the request id changes
            if (gallery != null && requestId != gallery!!.galleryId) {
                gallery!!.release()
                gallery = null
            }
            // After the check above, gallery is either null or has a matching id, so a new builder
            // runs only when it is null. A repeated call with the same request id keeps the old
            // session, and a changed limit has no effect.
            gallery = gallery ?: GalleryConfig.Builder()
                .setMaxCount(limit)
                .setMediaType(MediaType.PICTURE)
                .build()

            gallery?.startGalleryNoCamera(activity, IMAGE_PICKER_REQUEST)
        } catch (e: Exception) {
            // The session is cleared before reject, so the reported request_id is 0.
            gallery?.release()
            gallery = null
            reject(CODE_OPEN_FAIL, e.localizedMessage)
            // Dropped after use so a later activity result cannot invoke this callback a second
            // time.
            mCallback = null
        }
    }

    private fun reject(code: Int, message: String) {
        val map = Arguments.createMap()
        map.putInt(OUTPUT_CODE, code)
        map.putString(OUTPUT_MESSAGE, message)
        // The id is read before the session is released; it is 0 when no session exists.
        map.putInt(OUTPUT_REQUEST_ID, gallery?.galleryId ?: 0)
        gallery?.release()
        gallery = null
        mCallback?.invoke(map)
    }

    private fun resolve(images: List<GalleryItem>) {
        // ResolveJob decodes the files on the IO scheduler, and the callback map is built on
        // ThreadPools.limitScheduler.
        Observable.fromCallable(ResolveJob(images))
            .subscribeOn(Schedulers.io())
            .observeOn(ThreadPools.limitScheduler)
            .subscribe({ rst: WritableArray ->
                val map = Arguments.createMap()
                map.putInt(OUTPUT_CODE, CODE_OK)
                map.putString(OUTPUT_MESSAGE, "success")
                // On success the session is not released, so the next pickImage with the same
                // request id reuses it.
                map.putInt(OUTPUT_REQUEST_ID, gallery?.galleryId ?: 0)
                map.putArray(OUTPUT_DATA, rst)
                mCallback?.invoke(map)
            }, {
                // A failure while encoding is reported as an open failure, which also releases the
                // session.
                reject(CODE_OPEN_FAIL, it.localizedMessage)
            })
    }
}
