/*
 * Profile data inside ProfileSettingsResponse: a user id, a nested Settings and two boolean flags,
 * all with defaults.
 */
package com.aldenor.android.bach.setting.net

import com.aldenor.android.common.BaseInfo

class ProfileSettings : BaseInfo {

    var userId: String = ""

    var settings: Settings = Settings()

    var settingPopComment: Boolean = false

    var isBoosted: Boolean = false
}
