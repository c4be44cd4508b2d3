/*
 * Shows a profile's gender either as an icon or as hint text. setGender stores the value, updates
 * the matching view and then lets the base class pick which view is visible.
 */
package com.aldenor.android.bach.user.profile.section

import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.enums.Gender

class GenderSection(
    private val hintView: TextView,
    private val genderIconView: ImageView
) :
    ProfileFieldSection<Gender>(hintView, genderIconView) {
    private var gender: Gender = Gender.None

    override fun isFilled(): Boolean {
        // Both None and Other count as unfilled. With Other, the hint view shows the "other" label
        // and stays visible while the icon view is hidden.
        return gender != Gender.None && gender != Gender.Other
    }

    fun setGender(value: Gender) {
        this.gender = value
        // Any value other than MALE, FEMALE or Other, including None, resets the hint to the input
        // prompt.
        when (value) {
            Gender.MALE -> {
                genderIconView.setImageResource(R.drawable.ic_male)
            }

            Gender.FEMALE -> {
                genderIconView.setImageResource(R.drawable.ic_female)
            }
            Gender.Other -> {
                hintView.setText(R.string.label_gender_other)
            }
            else -> hintView.setText(R.string.hint_input_gender)
        }
        refreshVisibility()
    }
}
