/*
 * Four profile visibility flags, all false by default, plus the integer codes ON and OFF.
 */
package com.aldenor.android.bach.setting.net

import com.aldenor.android.common.BaseInfo

class Settings : BaseInfo {

    companion object {
        const val ON: Int = 1
        const val OFF: Int = 2
    }

    var showPersonalInfo: Boolean = false

    var showCollectedPlaylists: Boolean = false

    var showCreatedPlaylists: Boolean = false

    var showCreatedVibes: Boolean = false
}
