/*
 * Builds its content afresh on each show call: the decoded image, a text input and an OK button
 * stacked vertically. Confirm dismisses the dialog first, then reports the typed text and the
 * count passed to show, unchanged.
 */
package com.aldenor.android.bach.user.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * Shows the captcha image the account server sent (base64) and an input for the text read from
 * it; confirming hands the input and the given count to the callback.
 */
class CaptchaDialog(context: Context) : Dialog(context) {

    interface CaptchaCallback {
        fun onConfirm(captcha: String, count: Int)
    }

    fun show(activity: Activity, captcha: String, count: Int, callback: CaptchaCallback) {
        // Text that is not valid base64 becomes an empty array, so BitmapFactory returns null and
        // the image stays blank instead of show throwing.
        val bytes = try {
            Base64.decode(captcha, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            ByteArray(0)
        }
        val image = ImageView(activity)
        image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        val input = EditText(activity)
        val confirm = Button(activity)
        confirm.setText(android.R.string.ok)
        confirm.setOnClickListener {
            dismiss()
            callback.onConfirm(input.text.toString(), count)
        }
        // Each call replaces the previous content view, so showing the dialog again gives a fresh,
        // empty input.
        setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(image)
            addView(input)
            addView(confirm)
        })
        show()
    }
}
