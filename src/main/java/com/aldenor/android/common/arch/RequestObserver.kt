/*
 * Observers for Request, each given a unique serial number from a shared counter starting at 1.
 * The number is both the key in Request's observer map and the sort order, and lastSeenVersion
 * lets Request skip versions already delivered.
 */
package com.aldenor.android.common.arch

import com.aldenor.android.common.ErrorCode
import java.util.concurrent.atomic.AtomicInteger

abstract class RequestObserver<T> : Comparable<Any> {
    companion object {
        private val idGenerator = AtomicInteger()
    }

    val serialNumber = idGenerator.incrementAndGet()
    var lastSeenVersion = -1
    abstract fun onResult(result: T?, error: ErrorCode)
    /**
     * Casts other to RequestObserver, so comparing with any other type throws ClassCastException.
     */
    override fun compareTo(other: Any): Int {
        return compareSerialNumber(other as RequestObserver<T>)
    }

    open fun compareSerialNumber(other: RequestObserver<T>): Int {
        // Earlier-created observers sort first.
        return serialNumber - other.serialNumber
    }
}
