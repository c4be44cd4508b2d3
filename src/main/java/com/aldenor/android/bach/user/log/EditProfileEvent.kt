/*
 * Analytics event edit_profile reporting whether a profile edit succeeded, what was edited and
 * where a background picture came from.
 */
package com.aldenor.android.bach.user.log

import com.aldenor.android.analyse.BaseEvent

/**
 * background defaults to empty, so edits other than backgrounds send an empty background_type.
 */
class EditProfileEvent(success: Boolean, type: String, background: String = "") : BaseEvent() {
    override val event_name: String
        get() = "edit_profile"

    val status = if (success) "success" else "failed"
    val edit_type = type
    val background_type = background

    companion object {
        const val PICTURE_CAPTURE = "photo"
        const val PICTURE_LOCAL = "local"
        const val PICTURE_RECOMMEND = "recommend"

        const val PICTURE_USER = "user"

        const val PERSONAL_INFO = "personal_info"
        const val BACKGROUND = "personal_background"
    }
}
