/*
 * Builds a fresh list dialog on every show call and passes the chosen reason's text, not its
 * index, to the callback.
 */
package com.aldenor.android.bach.collection.report

import android.content.Context
import android.support.v7.app.AlertDialog
import com.aldenor.android.bach.R

/** Asks why a playlist is reported; the picked reason goes to [ReportCallback.onReport]. */
class ReportPlaylistDialog(private val context: Context, private val callback: ReportCallback) {
    interface ReportCallback {
        fun onReport(value: String)
    }

    fun show() {
        val reasons = context.resources.getStringArray(R.array.playlist_report_reasons)
        AlertDialog.Builder(context)
            .setTitle(R.string.playlist_report)
            .setItems(reasons) { dialog, which ->
                dialog.dismiss()
                // which indexes the same array the rows were built from, so the tapped row's text
                // is what gets sent.
                callback.onReport(reasons[which])
            }
            .show()
    }
}
