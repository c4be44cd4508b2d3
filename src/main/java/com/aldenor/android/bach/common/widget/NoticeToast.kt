/*
 * Passes a possibly null message to the platform toast, turning null into an empty string so
 * makeText always receives text.
 */
package com.aldenor.android.bach.common.widget

import android.content.Context
import android.widget.Toast

/** A notice the server worded for the user, shown long. */
object NoticeToast {
    fun show(context: Context, message: String?) {
        Toast.makeText(context, message ?: "", Toast.LENGTH_LONG).show()
    }
}
