/*
 * Analytics event for a third-party login attempt, sending the platform name and its outcome.
 */
package com.aldenor.android.bach.user.log

import com.aldenor.android.account.Platform
import com.aldenor.android.analyse.BaseEvent

class LoginThirdPartEvent(platform: Platform, val result: Result) : BaseEvent() {
    override val event_name: String
        get() = "login_third_patry"

    val login_platform: String = platform.name
    /**
     * Uses the enum constant name, so renaming a Result value changes the logged text.
     */
    val login_platform_status: String = result.name

    enum class Result {
        success,
        cancel,
        error
    }
}
