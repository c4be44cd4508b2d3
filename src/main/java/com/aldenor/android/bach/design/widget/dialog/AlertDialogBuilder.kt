package com.aldenor.android.bach.design.widget.dialog

import android.content.Context
import android.support.v7.app.AlertDialog

/**
 * The app's alert dialog builder: the appcompat one under the app's name.
 */
class AlertDialogBuilder(context: Context) : AlertDialog.Builder(context)
