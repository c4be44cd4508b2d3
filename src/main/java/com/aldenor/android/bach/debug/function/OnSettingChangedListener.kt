package com.aldenor.android.bach.debug.function

/**
 * Receives taps on text rows and toggles on switch rows.
 */
interface OnSettingChangedListener {
    fun onSettingChanged(item: SettingItem)
}
