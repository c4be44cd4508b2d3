/*
 * Response carrying the unread notification count, zero until set.
 */
package com.aldenor.android.net.mymusic

import com.aldenor.android.common.net.BaseResponse

class NotificationUnreadResponse : BaseResponse() {
    var unread = 0
}
