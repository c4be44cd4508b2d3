/*
 * Declares a single callback that is handed the SettingItem whose setting changed.
 */
package com.aldenor.android.bach.debug.function

import com.aldenor.android.bach.setting.SettingItem

interface OnSettingChangedListener {
    fun onSettingChanged(item: SettingItem)
}
