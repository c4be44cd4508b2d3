/*
 * Button listener that only dismisses the dialog, and ignores a null dialog.
 */
package com.aldenor.android.bach.user.account

import android.content.DialogInterface

internal object WrongCodeDialogListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, which: Int) {
        di?.dismiss()
    }

}
