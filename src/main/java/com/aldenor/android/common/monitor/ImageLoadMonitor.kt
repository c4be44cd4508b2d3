/*
 * Image loading reports each fetch through the LoaderMonitorListener callbacks. Each callback
 * builds one ImageMonitorRecord from the duration, the url and, on success, the file size, marks
 * it with the network success or error status code, and hands it to the observers in the order
 * they were added. The startTime, requestInfo, error and extra arguments are not copied into the
 * record.
 */
package com.aldenor.android.common.monitor

import com.aldenor.android.common.widget.image.LoaderMonitorListener
import io.reactivex.functions.Consumer
import org.json.JSONObject
import java.util.ArrayList

object ImageLoadMonitor : LoaderMonitorListener {

    /**
     * Notification iterates this list directly, so observers must not be added or removed from
     * inside a callback.
     */
    private val observers = ArrayList<Consumer<ImageMonitorRecord>>()

    /**
     * The same observer can be added twice; it is then called twice per fetch, and one
     * removeObserver call drops only one occurrence.
     */
    fun addObserver(observer: Consumer<ImageMonitorRecord>) {
        observers.add(observer)
    }

    fun removeObserver(observer: Consumer<ImageMonitorRecord>) {
        observers.remove(observer)
    }

    override fun onFetchFailure(
        duration: Long,
        startTime: Long,
        url: String?,
        requestInfo: com.bytedance.ttnet.b.b?,
        error: Throwable?,
        extra: JSONObject?
    ) {
        // Failure records never carry a file size, so fileSize stays -1. A null url becomes "".
        val record = ImageMonitorRecord(duration = duration)
        record.url = url ?: ""
        record.statusCode = ImageMonitorUtil.StatusCode.NETWORK_ERROR.value

        observers.forEach {
            it.accept(record)
        }
    }

    override fun onFetchSuccess(
        duration: Long,
        startTime: Long,
        url: String,
        fileSize: Long,
        requestInfo: com.bytedance.ttnet.b.b?,
        error: Throwable?,
        extra: JSONObject?
    ) {
        // Every observer receives this same instance, so a change made by one observer is seen by
        // the ones after it.
        val record = ImageMonitorRecord(duration = duration, fileSize = fileSize)
        record.url = url
        record.statusCode = ImageMonitorUtil.StatusCode.NETWORK_SUCCESS.value

        observers.forEach {
            it.accept(record)
        }
    }
}
