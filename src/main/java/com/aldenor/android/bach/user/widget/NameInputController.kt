/*
 * Wraps an EditText and a counter TextView: a length filter limits the text, and a watcher
 * rewrites the counter after every change.
 */
package com.aldenor.android.bach.user.widget

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

/** Caps the input at maxLength characters and shows how many are left. */
class NameInputController(private val input: EditText, private val leftCount: TextView, private val maxLength: Int) {
    var text: String
        get() = input.text.toString()
        set(value) = input.setText(value)

    init {
        // Replaces any filters the EditText already had; the filter also trims text set through
        // the text property.
        input.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // For example, with maxLength 20 and "abc" typed, the counter reads 17.
                leftCount.text = (maxLength - (s?.length ?: 0)).toString()
            }
        })
        // The counter starts at the full allowance whatever text the input already holds, and
        // corrects itself on the next change.
        leftCount.text = maxLength.toString()
    }
}
