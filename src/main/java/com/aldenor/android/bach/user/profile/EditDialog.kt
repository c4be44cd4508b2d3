/*
 * Shows a two-button dialog that reports a Delete choice to an optional listener and closes itself
 * after either button. Both buttons share one click handler that picks the branch by view id.
 */
package com.aldenor.android.bach.user.profile

import android.content.Context
import android.view.View
import com.aldenor.android.bach.R
import com.aldenor.android.bach.design.dialog.BaseDialog

class EditDialog @JvmOverloads constructor(
        context: Context
) : BaseDialog(context), View.OnClickListener {

    interface OnDeleteListener {
        fun onDelete()
    }

    private var listener: OnDeleteListener? = null

    init {
        setContentView(R.layout.user_dialog_edit_activity)

        // Both buttons route to this dialog's onClick. The !! means a layout missing either id
        // throws while the dialog is being constructed.
        findViewById<View>(R.id.user_tvDelete)!!.setOnClickListener(this)
        findViewById<View>(R.id.user_tvCancel)!!.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        v ?: return

        when (v.id) {
            R.id.user_tvDelete -> {
                // With no listener set, Delete only closes the dialog. When a listener is set, its
                // callback runs before the dismiss.
                listener?.onDelete()
                dismiss()
            }

            R.id.user_tvCancel -> {
                dismiss()
            }
        }
    }

    fun setListener(listener: OnDeleteListener) {
        this.listener = listener
    }
}
