/*
 * Defines the phone_login analytics event, whose only field is the region passed in.
 */
package com.aldenor.android.bach.user.log

import com.aldenor.android.analyse.BaseEvent

/**
 * Logged when a phone number and password are sent for login; region is the dial code.
 */
class PhoneLoginEvent(val region: String) : BaseEvent() {
    override val event_name: String
        get() = "phone_login"
}
