/*
 * Holds the report reply, echoing the group type and ID as strings.
 */
package com.aldenor.android.net.playlist

import com.aldenor.android.common.net.BaseResponse

class ReportResponse : BaseResponse() {
    var groupType: String = ""
    var groupId: String = ""
}
