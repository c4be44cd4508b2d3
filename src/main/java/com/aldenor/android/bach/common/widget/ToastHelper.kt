/*
 * Returns without showing anything for an empty message as well as a null one, and passes any
 * other text to the app's shared toast utility.
 */
package com.aldenor.android.bach.common.widget

import android.content.Context
import com.aldenor.android.common.ToastUtil

/**
 * Shows a server-given message as a toast; a null message shows nothing.
 */
object ToastHelper {
    fun showToast(context: Context, message: String?) {
        if (message.isNullOrEmpty()) return
        ToastUtil.showMessage(message)
    }
}
