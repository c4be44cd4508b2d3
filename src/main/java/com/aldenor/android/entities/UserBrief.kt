/*
 * Holds a short user summary with names and avatar; id serves as its info id.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class UserBrief : BaseInfo {
    var id: String = ""
    var nickname: String = ""
    var uniqueName: String = ""
    var urlAvatar: UrlInfo = UrlInfo()
    override fun getInfoId(): String {
        return id
    }
}
