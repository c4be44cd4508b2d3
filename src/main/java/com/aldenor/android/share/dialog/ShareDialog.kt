/*
 * Builds a bottom share sheet whose rows are made in code from the Builder's items, each row
 * reporting its index to an optional listener. The Builder collects items, adds three default
 * targets when none were added, and caches the dialog it creates so that show reuses it. A tap
 * never dismisses the sheet by itself; it stays open until the listener or a cancel closes it.
 */
package com.aldenor.android.share.dialog

import android.content.Context
import android.support.v7.app.AppCompatDialog
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.aldenor.android.bach.R

/**
 * The share sheet: one row per share target (Facebook 0, WhatsApp 1, copy link 2, or items added
 * with their own index); a tap hands the row's index to the listener, which dismisses the sheet.
 */
class ShareDialog private constructor(context: Context, items: List<Item>, private val listener: OnItemClickListener?) :
    AppCompatDialog(context, R.style.ImmersionBottomDialogStyle) {

    interface OnItemClickListener {
        fun onItemClick(dialog: ShareDialog, index: Int)
    }

    /**
     * index is what the listener receives, so two items given the same index can't be told apart.
     */
    private class Item(val icon: Int, val label: Int, val index: Int)

    init {
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(context.resources.getColor(R.color.color_set_c5))
        }
        /**
         * 52dp converted to pixels, e.g. 104 at density 2. The icon gap is a quarter of it (26),
         * and the left padding is a third (34, by integer division).
         */
        val rowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52f, context.resources.displayMetrics).toInt()
        for (item in items) {
            list.addView(TextView(context).apply {
                setText(item.label)
                setTextColor(context.resources.getColor(R.color.color_set_c1))
                setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0)
                compoundDrawablePadding = rowHeight / 4
                gravity = Gravity.CENTER_VERTICAL
                setPadding(rowHeight / 3, 0, 0, 0)
                // With no listener set, a tap does nothing.
                setOnClickListener { listener?.onItemClick(this@ShareDialog, item.index) }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight))
        }
        setContentView(list)
        /**
         * The window spans the full width, is only as tall as its rows, and sits at the bottom of
         * the screen.
         */
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.BOTTOM)
    }

    class Builder(private val context: Context) {
        private val items = ArrayList<Item>()
        private var listener: OnItemClickListener? = null
        private var cancelable = true
        private var dialog: ShareDialog? = null

        fun setOnItemClickListener(listener: OnItemClickListener) = apply { this.listener = listener }
        fun addFacebook() = addItem(R.drawable.share_facebook, R.string.share_facebook, 0)
        fun addWhatsApp() = addItem(R.drawable.share_whatsapp, R.string.share_whatsapp, 1)
        fun addCopyLink() = addItem(R.drawable.share_copy_link, R.string.share_copy_link, 2)
        fun addItem(icon: Int, label: Int, index: Int) = apply { items.add(Item(icon, label, index)) }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        /** With no item added, the sheet offers the three link targets. */
        fun create(): ShareDialog {
            // Adds the defaults to the builder's own list, so a later create reuses them.
            if (items.isEmpty()) addFacebook().addWhatsApp().addCopyLink()
            return ShareDialog(context, items, listener).also {
                it.setCancelable(cancelable)
                dialog = it
            }
        }

        /**
         * Shows the last created dialog if there is one, so items or a listener set after create
         * don't reach it.
         */
        fun show(): ShareDialog = (dialog ?: create()).also { it.show() }
    }
}
