/*
 * Builds a Toast without showing it; the caller must still call show().
 */
package com.aldenor.android.common

import android.content.Context
import android.widget.Toast

object ToastUtils2 {
    fun makeText(context: Context, text: CharSequence, duration: Int): Toast = Toast.makeText(context, text, duration)
}
