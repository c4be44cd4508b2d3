/*
 * Builds a share dialog from a fixed list of offset and label pairs. The Builder collects a click
 * listener, a cancel callback and cancelability, and create() adds one text row per pair in ITEMS,
 * in list order. A row tap passes the built dialog and that row's offset to the listener, and the
 * rows never dismiss the dialog themselves, so the listener decides whether to close it.
 * Cancelling the dialog reaches the cancel callback.
 */
package com.aldenor.android.bach.common.widget

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.aldenor.android.bach.R

/**
 * The share menu: one row per share target; a tap reports the row's offset (0 Facebook,
 * 1 WhatsApp, 2 copy link, 5 save the video and share it to Instagram).
 */
class ShareMenuDialog private constructor(activity: Activity, themeResId: Int) : Dialog(activity, themeResId) {

    interface OnItemClickListener {
        fun onItemClick(dialog: ShareMenuDialog, safeOffset: Int)
    }

    interface OnCancelCallback {
        fun onCancel()
    }

    class Builder(private val activity: Activity, private val themeResId: Int) {
        private var itemClickListener: OnItemClickListener? = null
        private var cancelCallback: OnCancelCallback? = null
        private var cancelable = true

        fun setOnItemClickListener(listener: OnItemClickListener) = apply { itemClickListener = listener }

        fun setOnCancelCallback(callback: OnCancelCallback) = apply { cancelCallback = callback }

        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        /**
         * Each call builds a new dialog. The listeners are Builder fields read when a row is
         * tapped or the dialog is cancelled, not when create runs, so a listener set on the
         * Builder after create still takes effect.
         */
        fun create(): ShareMenuDialog {
            val dialog = ShareMenuDialog(activity, themeResId)
            val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            // 16 dp in pixels, truncated toward zero; a density of 2.0 gives 32 px and 1.5 gives
            // 24 px.
            val padding = (16 * activity.resources.displayMetrics.density).toInt()
            // The offsets are not contiguous (3 and 4 are absent), so callers must match on the
            // offset value and not on the row's index.
            for ((offset, label) in ITEMS) {
                rows.addView(TextView(activity).apply {
                    setText(label)
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(padding, padding, padding, padding)
                    // Captures the dialog created above, so the listener receives the same
                    // instance that create returns.
                    setOnClickListener { itemClickListener?.onItemClick(dialog, offset) }
                }, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            dialog.setContentView(rows)
            dialog.setCancelable(cancelable)
            dialog.setOnCancelListener { cancelCallback?.onCancel() }
            return dialog
        }
    }

    companion object {
        /**
         * The list order is the on-screen order, and the first value of each pair is what the
         * listener receives.
         */
        private val ITEMS = listOf(
            0 to R.string.share_menu_facebook,
            1 to R.string.share_menu_whatsapp,
            2 to R.string.share_menu_copy_link,
            5 to R.string.share_menu_instagram
        )
    }
}
