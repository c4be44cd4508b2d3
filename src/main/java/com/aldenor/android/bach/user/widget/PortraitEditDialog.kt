/*
 * Shows the portrait_options strings in a list and reports the tapped position to the listener.
 */
package com.aldenor.android.bach.user.widget

import android.app.Dialog
import android.content.Context
import android.widget.ArrayAdapter
import android.widget.ListView
import com.aldenor.android.bach.R

/** Avatar options: 0 camera or gallery, 1 gallery, 2 save the avatar, 3 cancel; the listener gets the index. */
class PortraitEditDialog(context: Context) : Dialog(context) {
    interface Listener {
        fun onOptionClick(dialog: PortraitEditDialog, which: Int)
    }

    private var listener: Listener? = null

    init {
        val list = ListView(context)
        list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, context.resources.getStringArray(R.array.portrait_options))
        // which is the list position, so the string array's order defines the indexes. The dialog
        // stays open, which leaves dismissal to the listener.
        list.setOnItemClickListener { _, _, which, _ -> listener?.onOptionClick(this, which) }
        setContentView(list)
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }
}
