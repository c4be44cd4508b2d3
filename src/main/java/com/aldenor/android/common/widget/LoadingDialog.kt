package com.aldenor.android.common.widget

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/**
 * A plain dialog showing a spinner while work is running.
 */
class LoadingDialog(context: Context) : Dialog(context) {
    init {
        setContentView(ProgressBar(context))
    }
}
