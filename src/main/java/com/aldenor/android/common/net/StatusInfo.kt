/*
 * Status fields that BaseResponse exposes as statusMessage and id.
 */
package com.aldenor.android.common.net

import com.aldenor.android.common.BaseInfo

class StatusInfo : BaseInfo {
    var now: Long = 0
    var statusMsg: String = ""
    var logId: String = ""

}
