package com.aldenor.android.bach.common.widget

import android.content.Context
import android.support.v7.app.AlertDialog
import com.aldenor.android.bach.design.widget.dialog.AlertDialogBuilder

/**
 * The app's common dialogs.
 */
object DialogFactory {
    /** A message with a cancel button and a confirm button labelled [confirmRes]; confirming runs [onConfirm]. */
    fun createConfirmDialog(context: Context, message: String, confirmRes: Int, onConfirm: () -> Unit): AlertDialog =
        AlertDialogBuilder(context)
            .setMessage(message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(confirmRes) { _, _ -> onConfirm() }
            .create()
}
