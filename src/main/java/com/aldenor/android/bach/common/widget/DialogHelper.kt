/*
 * Shows a plain message in the platform's own dialog.
 */
package com.aldenor.android.bach.common.widget

import android.app.AlertDialog
import android.content.Context

/** Shows a message in a dialog the user closes with OK. */
object DialogHelper {
    fun showDialog(context: Context, message: String) {
        // This uses the framework AlertDialog, not the support one that the other dialogs use, so
        // it takes the framework dialog theme.
        AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }
}
