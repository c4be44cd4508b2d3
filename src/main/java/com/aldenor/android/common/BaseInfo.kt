/*
 * Marks info records as Serializable; both the default id and the helper return "".
 */
package com.aldenor.android.common

import java.io.Serializable

interface BaseInfo : Serializable {
    fun getInfoId(): String = ""

    object BaseInfoHelper {
        fun defaultInfoId(info: BaseInfo): String = ""
    }
}
