/*
 * Also the answer of UserApi.getUserInfo, so another user's profile arrives in this same shape.
 */
package com.aldenor.android.net.user

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.UserInfo
import com.aldenor.android.entities.UserStats

/** GET /anote/v1/me: the signed-in user and its counts. */
class MyInfoResponse : BaseResponse() {
    var user: UserInfo = UserInfo()
    var userStats: UserStats = UserStats()
}
