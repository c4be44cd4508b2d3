/*
 * Analytics event recorded as click_sign_up, sending the chosen platform's enum constant name as
 * login_platform.
 */
package com.aldenor.android.bach.user.log

import com.aldenor.android.account.Platform
import com.aldenor.android.analyse.BaseEvent

class ClickSignUpEvent(type: Platform) : BaseEvent() {
    override val event_name: String
        get() = "click_sign_up"
    val login_platform: String = type.name
}
