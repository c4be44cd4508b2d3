/*
 * Button listener that only dismisses the dialog, and does nothing when the dialog is null.
 */
package com.aldenor.android.bach.user.account

import android.content.DialogInterface

internal object ResetWrongCodeDialogListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, which: Int) {
        di?.dismiss()
    }

}
