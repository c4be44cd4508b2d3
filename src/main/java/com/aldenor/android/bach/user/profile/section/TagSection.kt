/*
 * Shows a user's tags as one inflated chip per tag inside a FlexboxLayout. setTags replaces both
 * the stored list and the chips, then refreshes visibility. The section counts as filled only
 * while at least one tag is held.
 */
package com.aldenor.android.bach.user.profile.section

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.db.User
import com.google.android.flexbox.FlexboxLayout

class TagSection(
    hintView: TextView,
    private val valueView: FlexboxLayout
) :
    ProfileFieldSection<List<User.Tag>>(hintView, valueView) {
    val tags = ArrayList<User.Tag>()
    private val inflater = LayoutInflater.from(valueView.context)

    override fun isFilled(): Boolean {
        return tags.isNotEmpty()
    }

    fun setTags(value: List<User.Tag>) {
        // Both the list and the chip views are cleared first, so repeated calls replace rather
        // than append. An empty value leaves the hint showing.
        tags.clear()
        tags.addAll(value)
        valueView.removeAllViews()
        for (tag in tags) {
            val view = inflater.inflate(R.layout.layout_user_tag_item, valueView, false)
            // The non-null assertion throws if layout_user_tag_item has no tvLabel view.
            view.findViewById<TextView>(R.id.tvLabel)!!.text = tag.name
            valueView.addView(view)
        }
        refreshVisibility()
    }

}
