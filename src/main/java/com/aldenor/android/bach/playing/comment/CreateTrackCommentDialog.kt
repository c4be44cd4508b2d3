/*
 * Bottom dialog with one text field and a send button for writing a track comment. Each text
 * change updates the send button and is forwarded to onCommentChangeCallback. Tapping send passes
 * the trimmed text to sendCommentCallback, then clears the field, hides the keyboard and
 * dismisses. toggleKeyboard drives the soft keyboard: show and setPlaceholder open it, and
 * clearInput closes it.
 */
package com.aldenor.android.bach.playing.comment

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.design.dialog.BaseDialog
import com.aldenor.android.common.extensions.addTextListener

class CreateTrackCommentDialog(context: Context, sendCommentCallback: (String) -> Unit, onCommentChangeCallback: (String) -> Unit) : BaseDialog(context, R.style.ImmersionBottomDialogStyle) {
    init {
        setContentView(R.layout.dialog_immersion_player_comment)
        findViewById<ImageView>(R.id.commentEditSendBtn)!!.setOnClickListener {
            // The text is read before clearInput empties the field. Reversing the two calls would
            // send an empty string.
            sendCommentCallback(getInputText())
            clearInput()
            toggleKeyboard(show = false)
            dismiss()
        }
        findViewById<EditText>(R.id.commentDialogEditView)!!
                .addTextListener {
                    updateSendButton(it)
                    onCommentChangeCallback(it)
                }
    }

    private fun updateSendButton(text: String) {
        // Empty text disables the button and shows the white icon. Any other text, spaces
        // included, enables it with the red icon.
        if (text.isEmpty()) {
            findViewById<ImageView>(R.id.commentEditSendBtn)!!.isEnabled = false
            findViewById<ImageView>(R.id.commentEditSendBtn)!!.setImageResource(R.drawable.comment_send_white)
        } else {
            findViewById<ImageView>(R.id.commentEditSendBtn)!!.isEnabled = true
            findViewById<ImageView>(R.id.commentEditSendBtn)!!.setImageResource(R.drawable.comment_send_red)
        }
    }

    private fun getInputText(): String {
        return findViewById<EditText>(R.id.commentDialogEditView)!!.text.toString().trim()
    }

    fun setPlaceholder(placeholder: String?) {
        findViewById<EditText>(R.id.commentDialogEditView)!!.hint = placeholder
        findViewById<EditText>(R.id.commentDialogEditView)!!.requestFocus()
        toggleKeyboard(show = true)
    }

    fun resetAndDismiss() {
        // This is the only method that null-checks the field. resetAndDismiss therefore still
        // dismisses when the view is not found, where the other methods would throw from !!.
        if (findViewById<EditText>(R.id.commentDialogEditView) != null) {
            findViewById<EditText>(R.id.commentDialogEditView)!!.hint = context.getString(R.string.comment_edittext_hint_leave_comment)
            findViewById<EditText>(R.id.commentDialogEditView)!!.clearFocus()
        }
        dismiss()
    }

    fun clearInput() {
        findViewById<EditText>(R.id.commentDialogEditView)!!.apply {
            text.clear()
            hint = this@CreateTrackCommentDialog.context.getString(R.string.comment_edittext_hint_leave_comment)
        }
        toggleKeyboard(false)
    }

    fun setInputEnabled(enabled: Boolean) {
        findViewById<EditText>(R.id.commentDialogEditView)!!.apply {
            isEnabled = enabled
            // Disabling also empties the text, restores the default hint and hides the keyboard
            // through clearInput.
            if (!enabled) {
                clearInput()
            }
        }
    }

    override fun show() {
        super.show()
        // Focus and the keyboard request are posted to the field's queue, so they run after
        // super.show() has put the dialog on screen.
        findViewById<EditText>(R.id.commentDialogEditView)!!.post {
            findViewById<EditText>(R.id.commentDialogEditView)!!.requestFocus()
            toggleKeyboard(show = true)
        }
    }

    private fun toggleKeyboard(show: Boolean) {
        val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val editText = findViewById<EditText>(R.id.commentDialogEditView)!!
        // Flags of 0 ask for no special show or hide behaviour. Hiding is keyed to the field's
        // window token.
        if (show)
            inputManager.showSoftInput(editText, 0)
        else
            inputManager.hideSoftInputFromWindow(editText.windowToken, 0)
    }
}
