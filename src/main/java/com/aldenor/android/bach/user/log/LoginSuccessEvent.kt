/*
 * Analytics event login_success with region, platform name and a new-account flag.
 */
package com.aldenor.android.bach.user.log

import com.aldenor.android.account.Platform
import com.aldenor.android.analyse.BaseEvent

class LoginSuccessEvent(val region: String, platform: Platform, isNew: Boolean) : BaseEvent() {
    override val event_name: String
        get() = "login_success"
    /**
     * A new account is sent as the text 1, any other login as 0.
     */
    val is_sign_up = if (isNew) "1" else "0"
    val login_platform: String = platform.name

}
