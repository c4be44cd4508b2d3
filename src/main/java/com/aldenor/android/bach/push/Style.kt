package com.aldenor.android.bach.push

enum class Style {
    /**
     * Display in notification tray
     */
    Notification,

    /**
     * Display as dialog
     */
    Dialog;

    companion object {

        // Maps a payload's alert_type to a style; unknown values fall back to Notification.
        fun fromAlertType(type: Int): Style {
            return when (type) {
                // A payload without alert_type reads as 0, so it shows as a dialog.
                0 -> Dialog
                1 -> Notification
                else -> Notification
            }
        }
    }
}
