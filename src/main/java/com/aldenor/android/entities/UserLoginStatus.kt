/*
 * Holds an app name, its description and a user id that defaults to -1, and prints them.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class UserLoginStatus: BaseInfo {
    /**
     * App名称
     */
    var name = ""

    /**
     * App描述
     */
    var description = ""

    /**
     * 用户id
     */
    var userId = -1L

    override fun getInfoId(): String {
        return super.getInfoId()
    }

    override fun toString(): String {
        // The name field is printed under the label appName.
        return "UserLoginStatus(appName='$name', description='$description', userId=$userId)"
    }


}
