/*
 * Detects screenshots by watching the MediaStore image tables and posts a ScreenshotInfo through
 * EventBus for each new one. register attaches one ContentObserver for the internal image URI and
 * one for the external image URI. The object is a Handler on the main looper and the observers are
 * built with it, so their onChange callbacks run on the main thread. Each change queries the
 * newest row of that table, filters it in isScreenshot by age, size and path keywords, and drops
 * paths already seen before posting. register and unregister must be called on the main thread.
 */
package com.aldenor.android.common

import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.graphics.Point
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.util.LruCache
import android.view.WindowManager
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.events.ScreenshotInfo
import com.bytedance.common.utility.f

/**
 * 截屏监听
 */
object ScreenShotListenManager : Handler(Looper.getMainLooper()) {
    private var startTime: Long = 0L
    private val screenSize: Point = Point()
    private val internalObserver: ContentObserver = MediaObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, this)
    private val externalObserver: ContentObserver = MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, this)
    /**
     * Columns read by queryLatestMedia: file path, capture time, and pixel width and height.
     */
    private val columns: Array<String> = arrayOf("_data", "datetaken", "width", "height")
    /**
     * Matched as substrings of the lower-cased path, so a file named "Screenshot_1.png" matches
     * "screenshot".
     */
    private val keywords: Array<String> = arrayOf(
        "screenshot", "screen_shot", "screen-shot", "screen shot",
        "screencapture", "screen_capture", "screen-capture", "screen capture",
        "screencap", "screen_cap", "screen-cap", "screen cap"
    )
    /**
     * Remembers up to 100 posted paths; once a path is evicted, it could be posted again.
     */
    private val handledPaths = LruCache<String, String>(100)
    init {
        try {
            val wm = AppContextHolder.getApp().getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Real size includes the system bars. If this fails, screenSize stays 0×0, and the
            // size check then rejects every image with a non-zero dimension.
            wm.defaultDisplay.getRealSize(screenSize)
        } catch (e: Exception) {
            f.c("Capture", "init screen size failed", e)
        }
    }

    fun register(context: Context) {
        checkMainThread()
        context.contentResolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, false, internalObserver)
        context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, externalObserver)
    }

    fun unregister(context: Context) {
        checkMainThread()
        // Each observer is unregistered in its own try, so a failure on the first still lets the
        // second be removed.
        for (observer in arrayOf(internalObserver, externalObserver)) {
            try {
                context.contentResolver.unregisterContentObserver(observer)
            } catch (ignore: Exception) {
                ignore.printStackTrace()
            }
        }
    }

    private fun queryLatestMedia(uri: Uri) {
        var cursor: Cursor? = null
        try {
            cursor = AppContextHolder.getApp().contentResolver.query(
                uri, columns, null,
                null, "date_added" + " desc limit 1"
            )
        } catch (e: Exception) {
            f.c("ScreenShotListenManager", "handle capture error", e)
        }
        // A failed query leaves the cursor null, and the change is ignored.
        if (cursor == null) {
            return
        }
        // use closes the cursor on every way out, including the early return when it has no rows.
        cursor.use { cursor ->
            if (!cursor.moveToFirst()) {
                Log.d("ScreenShotListenManager", "Cursor no data.")
                return
            }
            val dataIdx = cursor.getColumnIndex("_data")
            val dateTakenIdx = cursor.getColumnIndex("datetaken")
            val widthIdx = cursor.getColumnIndex("width")
            val heightIdx = cursor.getColumnIndex("height")
            val data = cursor.getString(dataIdx)
            val dateTaken = cursor.getLong(dateTakenIdx)
            var width = 0
            var height = 0
            // getColumnIndex returns -1 for an absent column; width and height then stay 0, which
            // always passes the size check.
            if (widthIdx >= 0 && heightIdx >= 0) {
                width = cursor.getInt(widthIdx)
                height = cursor.getInt(heightIdx)
            }
            handleScreenshot(data, dateTaken, width, height)
        }
    }

    private fun handleScreenshot(path: String, dateTaken: Long, width: Int, height: Int) {
        if (isScreenshot(path, dateTaken, width, height)) {
            Log.d("ScreenShotListenManager", "ScreenShot: path = " + path + "; size = " + width + " * " + height + "; date = " + dateTaken)
            if (!isPathHandled(path)) {
                val info = ScreenshotInfo(path, width, height)
                EventBus.post(info)
            }
        } else {
            Log.w("ScreenShotListenManager", "Media content changed, but not screenshot: path = " + path + "; size = " + width + " * " + height + "; date = " + dateTaken)
        }
    }

    private fun isScreenshot(path: String, dateTaken: Long, width: Int, height: Int): Boolean {
        // Accepts only images taken no earlier than startTime and at most 10 seconds before now: a
        // dateTaken 12,000 ms old is rejected, and one 9,000 ms old passes.
        if (dateTaken < startTime || System.currentTimeMillis() - dateTaken > 10 * 1000) {
            return false
        }
        // The image must fit the screen in either orientation: on a 1080×2340 screen a 2340×1080
        // image passes and a 1440×2560 one fails.
        if (!(width <= screenSize.x && height <= screenSize.y || height <= screenSize.x && width <= screenSize.y)) {
            return false
        }
        if (TextUtils.isEmpty(path)) {
            return false
        }
        val lowerPath = path.toLowerCase()
        return keywords.any { lowerPath.contains(it) }
    }

    /**
     * Check-and-mark: the first call for a path stores it and returns false, and later calls
     * return true while the path is still cached.
     */
    private fun isPathHandled(path: String): Boolean {
        if (handledPaths.get(path) == "ScreenShotListenManager") {
            Log.d("ScreenShotListenManager", "ScreenShot: imgPath has done; imagePath = $path")
            return true
        }

        handledPaths.put(path, "ScreenShotListenManager")
        return false
    }

    private fun checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val callStack = Thread.currentThread().stackTrace
            var logString: String? = null
            // Frame 3 of the current stack goes into the message to point toward the calling code;
            // a null or shorter stack throws NullPointerException instead.
            if (callStack != null && callStack.size >= 4) {
                logString = callStack[3].toString()
            }
            if (null ==  logString) {
                throw NullPointerException()
            }
            throw IllegalStateException("Call the method must be in main thread: $logString")
        }
    }

    /**
     * Keeps the URI it was registered for, so each change re-queries that same table.
     */
    private class MediaObserver(private val uri: Uri, handler: Handler) : ContentObserver(handler) {

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            queryLatestMedia(uri)
        }
    }
}
