/*
 * Event deeplink_launch recording the launched URI as a string, an optional status and a ref.
 */
package com.aldenor.android.bach.common.datalog

import android.net.Uri
import com.aldenor.android.analyse.BaseEvent

class DeepLinkEvent(
    uri: Uri,
    ref: String?,
    status: Status? = null
) : BaseEvent() {
    enum class Status {
        success, failed
    }

    override val event_name = "deeplink_launch"
    val deeplink_url = uri.toString()
    /**
     * Holds the enum constant's name, such as "success", or an empty string when no status is
     * passed.
     */
    val launch_status = status?.name ?: ""
    //不存在ref时传空字符串
    val ref = ref ?: ""
}
