/*
 * Shows the gender_options strings in a plain list, maps the tapped position to a Gender through a
 * fixed array, and then closes.
 */
package com.aldenor.android.bach.user.widget

import android.app.Dialog
import android.content.Context
import android.widget.ArrayAdapter
import android.widget.ListView
import com.aldenor.android.bach.R
import com.aldenor.android.enums.Gender

/** Lists male, female and other; a tap reports the gender and closes the dialog. */
class GenderPickerDialog(context: Context) : Dialog(context) {
    interface Listener {
        fun onGenderSelected(gender: Gender)
    }

    private var listener: Listener? = null
    /**
     * Indexed by list position, so the string array must list its labels in this same order, with
     * no more than three of them.
     */
    private val genders = arrayOf(Gender.MALE, Gender.FEMALE, Gender.Other)

    init {
        val list = ListView(context)
        list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, context.resources.getStringArray(R.array.gender_options))
        // The dialog closes on a tap even when no listener is set.
        list.setOnItemClickListener { _, _, which, _ ->
            listener?.onGenderSelected(genders[which])
            dismiss()
        }
        setContentView(list)
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }
}
