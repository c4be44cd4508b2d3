/*
 * Pairs one page of activities with max_cursor, which is kept in snake case unlike the camel-case
 * fields elsewhere.
 */
package com.aldenor.android.net.user

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.UserActivityInfo

/**
 * One page of the user's activities; max_cursor asks for the next page.
 */
class ActivityResponse : BaseResponse() {
    var activities: ArrayList<UserActivityInfo> = arrayListOf()
    var max_cursor: String = ""
}
