/*
 * Result of updateUserSetting, carrying one user id that defaults to empty.
 */
package com.aldenor.android.bach.setting.net

import com.aldenor.android.common.net.BaseResponse

class UpdateSettingResponse : BaseResponse() {

    var userId: String = ""

}
