/*
 * Caps an EditText's length with an input filter and keeps a counter view showing how many
 * characters are left after each edit.
 */
package com.aldenor.android.bach.setting.widget

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

/**
 * A text input capped at [limit] characters; [countView] shows how many are left.
 */
class LimitedInput(val editText: EditText, private val countView: TextView, private val limit: Int) {

    /** The text typed, trimmed. */
    val text: String
        get() = editText.text.toString().trim()

    init {
        // This array replaces any filters the EditText had before.
        editText.filters = arrayOf(InputFilter.LengthFilter(limit))
        countView.text = limit.toString()
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The count uses the raw text, spaces included, even though text trims: with a
                // limit of 140 and 25 characters typed, it shows 115.
                countView.text = (limit - (s?.length ?: 0)).toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }
}
