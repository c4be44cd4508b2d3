/*
 * Shows a blocking error hint that closes only through its finish button, since outside touches
 * and back presses are turned off.
 */
package com.aldenor.android.bach.share.lyricsvideo

import android.content.Context
import android.widget.Button
import com.aldenor.android.bach.R
import com.aldenor.android.bach.design.dialog.BaseDialog

class ErrHintDialog(ctx: Context) : BaseDialog(ctx, R.style.SavingDialogStyle) {
    private val confirmButton: Button

    init {
        setContentView(R.layout.err_hint_dialog)
        setCanceledOnTouchOutside(false)
        setCancelable(false)

        // The !! throws during construction if the layout has no btn_finish view.
        confirmButton = findViewById<Button>(R.id.btn_finish)!!
        confirmButton.setOnClickListener {
            dismiss()
        }
    }
}
