/*
 * Callback fired when a single setting item changes.
 */
package com.aldenor.android.bach.setting

interface OnSettingChangedListener {
    fun onSettingChanged(item: SettingItem)
}
