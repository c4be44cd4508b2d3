/*
 * Analytics event recorded as enter_sign_up, with no fields of its own.
 */
package com.aldenor.android.bach.user.log

import com.aldenor.android.analyse.BaseEvent

class EnterSignUpEvent : BaseEvent() {
    override val event_name: String
        get() = "enter_sign_up"
}
