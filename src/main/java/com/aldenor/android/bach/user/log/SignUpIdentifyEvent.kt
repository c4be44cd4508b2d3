/*
 * Analytics event sign_up_identify sending region, verification_code_num and stay_time exactly as
 * the caller passes them.
 */
package com.aldenor.android.bach.user.log

import com.aldenor.android.analyse.BaseEvent

class SignUpIdentifyEvent(val region: String, val verification_code_num: Int, val stay_time: Long) : BaseEvent() {
    override val event_name: String
        get() = "sign_up_identify"
}
