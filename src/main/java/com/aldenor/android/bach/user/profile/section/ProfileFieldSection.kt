/*
 * Shows exactly one of two views: the value view when isFilled is true, the hint view otherwise.
 * Subclasses call refreshVisibility after changing whatever isFilled reads.
 */
package com.aldenor.android.bach.user.profile.section

import android.view.View
import android.widget.TextView

abstract class ProfileFieldSection<T>(
    private val hintView: TextView,
    private val valueView: View
) {
    abstract fun isFilled(): Boolean

    fun refreshVisibility() {
        if (isFilled()) {
            hintView.visibility = View.GONE
            valueView.visibility = View.VISIBLE
        } else {
            hintView.visibility = View.VISIBLE
            valueView.visibility = View.GONE
        }
    }
}
