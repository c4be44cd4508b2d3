/*
 * Carries a user's id, name, gender, birthday and description, plus an error code.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class ThirdPartyLoginAuthData : BaseInfo {
    /**
     * Starts at -1, as errorCode does.
     */
    val userId: Long = -1L
    val name: String = ""
    val gender: Int = 1
    val birthday: String = ""
    var description: String = ""
    var errorCode: Int = -1

    override fun getInfoId(): String {
        return super.getInfoId()
    }

    override fun toString(): String {
        // The output labels name as appName.
        return "ThirdPartyLoginAuthData(userId=$userId, appName='$name', gender=$gender, birthday='$birthday', description='$description', error=$errorCode)"
    }
}
