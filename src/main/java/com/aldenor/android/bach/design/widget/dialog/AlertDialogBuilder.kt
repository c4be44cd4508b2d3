package com.aldenor.android.bach.design.widget.dialog

import android.content.Context
import android.support.v7.app.AlertDialog

/**
 * The app's alert dialog builder: message, buttons and show as the support AlertDialog builds them.
 */
class AlertDialogBuilder(context: Context) : AlertDialog.Builder(context)
