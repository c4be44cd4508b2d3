/*
 * Holds a loaded value with its error code and logId; ListResource and PagedResource extend it
 * with paging fields.
 */
package com.aldenor.android.common.arch

import android.util.SparseArray
import com.aldenor.android.common.CallRecord
import com.aldenor.android.common.ErrorCode

open class Resource<Result : Any>(
        var data: Result? = null
) {
    enum class Stage {
        Init, Done, Progress
    }

    /**
     * Starts as the OK code.
     */
    var errorCode: ErrorCode = ErrorCode.getOk()
    private var stage: Stage = Stage.Init
    var logId: String = ""
    private val observers: SparseArray<RequestObserver<Result>> = SparseArray()
    private var config: CallRecord = CallRecord.newRecord()
}
