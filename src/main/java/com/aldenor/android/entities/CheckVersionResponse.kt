/*
 * Version-check response with a status code, a message and a CheckVersionInfo payload, each
 * starting at a non-null default.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.net.BaseResponse

class CheckVersionResponse : BaseResponse() {
    var code: Int = 0
    var message: String = ""
    var data: CheckVersionInfo = CheckVersionInfo()
}
