/*
 * Holds a page of user search results with its cursor and a more-results flag; fields start empty
 * or false.
 */
package com.aldenor.android.net.search

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.UserInfo

import java.util.ArrayList

open class UserSearchResponse() : BaseResponse() {
    var hasMore: Boolean = false
    var cursor: String = ""
    var users: ArrayList<UserInfo> = ArrayList()

}
