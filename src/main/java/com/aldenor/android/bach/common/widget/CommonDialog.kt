/*
 * Shows the app's message dialog built with AlertDialogBuilder. Whether onConfirm is given decides
 * which buttons appear.
 */
package com.aldenor.android.bach.common.widget

import android.content.Context
import android.content.DialogInterface
import com.aldenor.android.bach.design.widget.dialog.AlertDialogBuilder

/** The app's message dialog: an OK button; with [onConfirm], a cancel button too and OK runs it. */
object CommonDialog {
    fun show(context: Context, message: String?, onConfirm: ((DialogInterface) -> Unit)? = null) {
        val builder = AlertDialogBuilder(context).setMessage(message)
        // With a callback, cancel only closes the dialog, and OK hands the dialog to onConfirm.
        if (onConfirm != null) {
            builder.setNegativeButton(android.R.string.cancel, null)
            builder.setPositiveButton(android.R.string.ok) { dialog, _ -> onConfirm(dialog) }
        } else {
            // Without a callback, OK only closes the dialog.
            builder.setPositiveButton(android.R.string.ok, null)
        }
        builder.show()
    }
}
