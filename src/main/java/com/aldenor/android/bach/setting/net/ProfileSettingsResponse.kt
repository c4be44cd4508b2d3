/*
 * Result of loadUserSetting; wraps a ProfileSettings that defaults to a fresh instance.
 */
package com.aldenor.android.bach.setting.net

import com.aldenor.android.common.net.BaseResponse

class ProfileSettingsResponse : BaseResponse() {

    var userProfileSettings: ProfileSettings = ProfileSettings()
}
