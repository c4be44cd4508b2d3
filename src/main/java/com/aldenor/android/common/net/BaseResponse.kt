/*
 * Common response shape: statusCode 0 means success, and the message and log id come from
 * statusInfo.
 */
package com.aldenor.android.common.net

open class BaseResponse : NetResponse {

    /**
     * Starts at 0, so isSuccess stays true unless a nonzero code is set.
     */
    var statusCode: Int = 0

    var statusInfo: StatusInfo = StatusInfo()

    override val isSuccess: Boolean
        get() = statusCode == 0

    override val status: Int
        get() = statusCode

    override val statusMessage: String
        get() = statusInfo.statusMsg

    override val id: String
        get() = statusInfo.logId

    companion object {
        const val NETWORK_REQUEST_SUCCESS = 0
        const val NETWORK_REQUEST_FAILED = 1

        const val  USER_UNLOGIN = 100001

    }
}
