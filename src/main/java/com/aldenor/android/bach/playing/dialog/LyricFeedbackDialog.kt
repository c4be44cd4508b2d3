/*
 * Offers three choices about the current lyric in a plain list dialog and turns the tapped row
 * into a callback: the first two rows send a fixed report type string to onFeedback, and the last
 * row asks for an upload instead.
 */
package com.aldenor.android.bach.playing.dialog

import android.content.Context
import android.support.v7.app.AlertDialog

/**
 * Asks what is wrong with the playing track's lyric: a report type goes to onFeedback, or the user
 * chooses to upload the lyric.
 */
class LyricFeedbackDialog(private val context: Context, private val listener: Listener) {

    interface Listener {
        fun onUploadLyric()
        fun onFeedback(feedType: String)
    }

    fun show() {
        // The label order fixes the which indices below: 0 is wrong, 1 is out of sync, 2 is
        // upload.
        val labels = arrayOf(context.getString(com.aldenor.android.bach.R.string.lyric_feedback_wrong),
            context.getString(com.aldenor.android.bach.R.string.lyric_feedback_unsync),
            context.getString(com.aldenor.android.bach.R.string.lyric_feedback_upload))
        AlertDialog.Builder(context)
            .setItems(labels) { dialog, which ->
                dialog.dismiss()
                when (which) {
                    0 -> listener.onFeedback("lyric_error")
                    1 -> listener.onFeedback("lyric_unsync")
                    else -> listener.onUploadLyric()
                }
            }
            .show()
    }
}
