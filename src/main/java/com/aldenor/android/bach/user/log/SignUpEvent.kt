/*
 * Analytics event sign_up carrying only the region given by the caller.
 */
package com.aldenor.android.bach.user.log

import com.aldenor.android.analyse.BaseEvent

class SignUpEvent(val region: String) : BaseEvent() {
    override val event_name: String
        get() = "sign_up"
}
